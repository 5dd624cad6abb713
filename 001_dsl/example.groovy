/*
 * Defines a job that runs two others, attaches hooks by prefixed key, and prints any escaping
 * exception's message.
 */
import norvelor.dsl.*

def manager = new JobManager()
manager.jobs = [all: { runJobs('hi', 'fail') }, hi: { println 'hi' }, fail: { lastException = new Exception('fail thrown') }]
manager.services[Services.PRE + 'hi'] = { println 'pre' }
manager.services[Services.POST + 'fail'] = { println 'not run' }
try {
    manager.runJob('all')
} catch (e) {
    println e.message
}
