// Stand-in for an ELM327 BLE OBD-II adapter plugged into a car, as the app's ObdTransport sees it.
package obd

import android.os.Handler
import android.os.Looper
import com.telnovel.tesla.data.obd.ObdDevice
import com.telnovel.tesla.data.obd.ObdPhase
import com.telnovel.tesla.data.obd.ObdTransport
import java.util.Locale

/** A car's ECU answers a request over CAN within a few tens of milliseconds. */
private const val ReplyMilliseconds = 30L

class Elm327Adapter(
    val device: ObdDevice = ObdDevice("00:11:22:AA:BB:CC", "OBDII"),
    var speedKilometersPerHour: Int = 0,
    var engineRpm: Double = 0.0
) : ObdTransport {
    override var listener: ObdTransport.Listener? = null
    private val handler = Handler(Looper.getMainLooper())
    private var connected = false
    private var headers = false

    override fun startScan() {
        handler.post { listener?.onDevice(device) }
    }

    override fun connectDevice(device: ObdDevice) {
        if (device.identifier != this.device.identifier) return
        connected = true
        headers = false
        handler.post { if (connected) listener?.onState(ObdPhase.INITIALIZING, "initializing") }
    }

    override fun writeData(data: ByteArray) {
        val command = String(data, Charsets.US_ASCII).filterNot { it.isWhitespace() }.uppercase(Locale.ROOT)
        val reply = answer(command)
        handler.postDelayed({ if (connected) listener?.onData("$reply\r\r>".toByteArray(Charsets.US_ASCII)) }, ReplyMilliseconds)
    }

    override fun disconnect() {
        connected = false
    }

    private fun answer(command: String): String {
        if (command == "ATZ") return "ELM327 v1.5"
        if (command == "ATDPN") return "A6"
        if (command.startsWith("ATH")) headers = command == "ATH1"
        if (command.startsWith("AT")) return "OK"
        val rpm = (engineRpm * 4).toInt().coerceIn(0, 0xFFFF)
        val values = mapOf("0D" to "%02X".format(speedKilometersPerHour.coerceIn(0, 255)),
            "0C" to "%02X %02X".format(rpm shr 8, rpm and 0xFF))
        val payload = when {
            command.startsWith("0100") -> "41 00 00 18 00 00"
            command.startsWith("010D0C") -> "41 0D ${values["0D"]} 0C ${values["0C"]}"
            command.startsWith("010D") -> "41 0D ${values["0D"]}"
            command.startsWith("010C") -> "41 0C ${values["0C"]}"
            else -> return "?"
        }
        val length = payload.split(' ').size
        return if (headers) "7E8 %02X $payload".format(length) else payload
    }
}
