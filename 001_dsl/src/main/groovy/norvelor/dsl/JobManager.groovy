/*
 * Stores job closures and hooks; every runJob builds a fresh runner linked back to this manager.
 */
package norvelor.dsl

class JobManager {
    Services services = new Services()
    Map<String, Closure> jobs = [:]

    def runJob(String name) {
        def runner = new JobRunner(jobName: name)
        runner.manager = this
        runner.run(jobs[name])
    }
}
