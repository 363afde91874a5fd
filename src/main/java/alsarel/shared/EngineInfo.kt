package alsarel.shared

/**
 * Both values are fixed literals, identical on every call.
 */
object EngineInfo {
    /** Имя движка. */
    fun name(): String = "AlsaRelEngine"
    /** Версия протокола. */
    fun protocolVersion(): Int = 1
}
