// Stand-in for the log transport's uploader.
package upload

import persistence.EventStore

class Uploader(val eventStore: EventStore)
