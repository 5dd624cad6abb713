/*
 * Runs a job closure with this runner as delegate, calling optional pre and post hook closures
 * found in the manager's services under prefixed job-name keys.
 */
package norvelor.dsl

import org.slf4j.LoggerFactory

@Mixin(PropertyMissing)
class JobRunner {
    String jobName
    def log = LoggerFactory.getLogger(JobRunner)
    Exception lastException

    def run(Closure closure) {
        closure.setDelegate(this)
        closure.setDirective(Closure.DELEGATE_FIRST)
        closure.setResolveStrategy(Closure.DELEGATE_FIRST)
        owner = closure.owner
        Services services = manager.services
        String preKey = "${Services.PRE}${jobName}"
        String postKey = "${Services.POST}${jobName}"

        if (services.containsKey(preKey)) {
            Closure preHook = services[preKey]
            preHook.call(this)
        }

        closure.call()
        
        // A set lastException is thrown here, so the post hook is skipped.
        if(lastException) throw lastException
        
        if (services.containsKey(postKey)) {
            Closure postHook = services[postKey]
            // The post hook's result becomes run's result; without one, run returns null.
            return postHook.call(this)
        }
    }

    def runJobs(String ... jobs) {
        jobs.each { job ->
            manager.runJob(job)
        }
    }
}
