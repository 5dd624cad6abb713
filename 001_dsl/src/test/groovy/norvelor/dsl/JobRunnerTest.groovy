/*
 * Checks that hooks wrap jobs, that a property set in a job survives a nested runJobs call, and
 * that lastException is rethrown.
 */
package norvelor.dsl

import org.junit.Test

class JobRunnerTest {
    List seen = []
    JobManager manager = new JobManager(jobs: [a: { seen << 'a' }, b: { count = 2; runJobs('a'); seen << count + 1 }])

    @Test
    void hooksRunJobsRunsAndPropertiesStay() {
        manager.services[Services.PRE + 'a'] = { seen << 'pre' }
        manager.services[Services.POST + 'a'] = { 'post' }
        assert manager.runJob('a') == 'post'
        assert manager.runJob('b') == null
        // Job b sets count to 2, the nested a runs with its pre hook, then b appends count + 1,
        // which is 3.
        assert seen == ['pre', 'a', 'pre', 'a', 3]
    }

    @Test(expected = IOException)
    void lastExceptionIsThrownAndPostSkipped() {
        manager.services[Services.POST + 'a'] = { assert false }
        manager.jobs.a = { lastException = new IOException() }
        manager.runJob('a')
    }
}
