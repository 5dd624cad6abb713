/*
 * Keeps unknown property writes in a map; reading a never-written name throws, while a stored null
 * reads back.
 */
package norvelor.dsl

class PropertyMissing {
    private Map values = [:]

    def propertyMissing(String name, value) {
        values[name] = value
    }

    def propertyMissing(String name) {
        if (!values.containsKey(name)) throw new MissingPropertyException(name, JobRunner)
        values[name]
    }
}
