/*
 * Stand-in for the barcode part of the Zebra EMDK device SDK (com.symbol.emdk.barcode): only the
 * members EmdkScanner calls. No device exists here, so BarcodeManager has no scanner to hand out
 * and a Scanner never reads.
 */
package com.symbol.emdk.barcode

class BarcodeManager private constructor() {
    enum class DeviceIdentifier { DEFAULT }

    fun getDevice(id: DeviceIdentifier): Scanner? = null
}

class ScannerException(msg: String) : Exception(msg)

enum class ScannerResults { SUCCESS, FAILURE }

class Scanner private constructor() {
    enum class TriggerType { HARD, SOFT_ONCE }

    interface DataListener { fun onData(col: ScanDataCollection?) }
    interface StatusListener { fun onStatus(sd: StatusData) }

    var triggerType = TriggerType.HARD
    val isReadPending: Boolean get() = false
    private var config = ScannerConfig()

    fun addDataListener(l: DataListener) {}
    fun addStatusListener(l: StatusListener) {}
    fun removeDataListener(l: DataListener) {}
    fun removeStatusListener(l: StatusListener) {}
    fun enable() {}
    fun disable() {}
    fun release() {}
    fun read() { throw ScannerException("no scanner") }
    fun cancelRead() {}
    fun getConfig(): ScannerConfig = config
    fun setConfig(c: ScannerConfig) { config = c }
}

class ScannerConfig {
    class Decoder { @JvmField var enabled = false }

    class DecoderParams {
        @JvmField val ean13 = Decoder(); @JvmField val ean8 = Decoder()
        @JvmField val upca = Decoder(); @JvmField val upce0 = Decoder()
        @JvmField val code128 = Decoder(); @JvmField val code39 = Decoder()
        @JvmField val i2of5 = Decoder(); @JvmField val qrCode = Decoder()
        @JvmField val dataMatrix = Decoder(); @JvmField val gs1Databar = Decoder()
        @JvmField val gs1DatabarExp = Decoder()
    }

    @JvmField val decoderParams = DecoderParams()
}

class StatusData(private val state: ScannerStates, private val friendlyName: String) {
    enum class ScannerStates { IDLE, WAITING, SCANNING, DISABLED, ERROR }

    fun getState(): ScannerStates = state
    fun getFriendlyName(): String = friendlyName
}

class ScanDataCollection(private val result: ScannerResults, private val data: List<ScanData>) {
    class ScanData(private val text: String?) { fun getData(): String? = text }

    fun getResult(): ScannerResults = result
    fun getScanData(): List<ScanData> = data
}
