package app.camera

/** A use case, known to the registry by [ServiceConnector.idOf]. */
class Binder(val name: String)
