/*
 * A map of hook closures keyed by PRE or POST plus a job name.
 */
package norvelor.dsl

class Services extends HashMap<String, Closure> {
    static final String PRE = 'pre.'
    static final String POST = 'post.'
}
