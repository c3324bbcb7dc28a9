package app.analytics

/**
 * The event that shows event key and entries
 *
 * @property key key of event
 * @property segmentation entries of event
 */
class Event(val key: String, val segmentation: Map<String, String>?)
