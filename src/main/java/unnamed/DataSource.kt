package unnamed

import kotlin.reflect.KClass

/** The serializers a format knows, by class. */
interface DataSource {
    fun serializerFor(type: KClass<*>): Any?
}
