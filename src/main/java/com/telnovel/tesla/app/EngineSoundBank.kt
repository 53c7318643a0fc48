/*
 * Checks an engine sound payload field by field and wraps it only if every check passes; `decode`
 * is the only way to build an instance. It checks the config's schema and implementation tag,
 * numeric ranges and the order between related values (idle below limiter, gear ratios falling).
 * It also checks the synth or sample source, the layer list and each bundled base64 WAV file. The
 * `names` set is filled by both the layer and shift-sound file checks, then must equal the bundled
 * file keys exactly. Any failed check throws, either `IllegalArgumentException` from `require` or
 * `JSONException` from a missing or mistyped key.
 */
package com.telnovel.tesla.app

import org.json.JSONObject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64

class EngineSoundBank private constructor(
    val payload: JSONObject,
) {
    /**
     * Built from the same payload `decode` has already checked, so every entry here passed the
     * layer rules there.
     */
    val layers: List<JSONObject> = payload.getJSONObject("config")
        .getJSONArray("layers")
        .let { array -> (0 until array.length()).map(array::getJSONObject) }

    companion object {
        const val Implementation = "evengine-web-audio-20261015"

        fun decode(payload: JSONObject): EngineSoundBank {
            val config = payload.getJSONObject("config")
            require(
                config.getInt("schemaVersion") == 1 &&
                    config.optString("audioImplementation") == Implementation,
            ) { "音色已升级，请联网后重新选用" }
            val engine = config.getJSONObject("engine")
            val gearbox = config.getJSONObject("gearbox")
            val mix = config.getJSONObject("mix")
            val idleRpm = engine.decodeNumber("idleRpm", 300.0, 2_000.0)
            // The limiter must be at least the redline, and the redline at least idle plus 100;
            // for example, idle 800 means a redline of at least 900.
            val limiterRpm = engine.decodeNumber("limiterRpm", engine.decodeNumber("redlineRpm", idleRpm + 100.0, 16_000.0), 18_000.0)
            // The cylinder count must be a whole number, so 8.0 passes and 7.5 fails.
            require(engine.decodeNumber("cylinders", 0.0, 16.0) % 1.0 == 0.0)
            val ratios = gearbox.getJSONArray("ratios").let { array ->
                require(array.length() in 1..10)
                (0 until array.length()).map { index ->
                    array.getDouble(index).also { require(it.isFinite() && it in 0.1..10.0) }
                }
            }
            // Ratios must strictly fall from first gear up; [3.5, 2.1, 1.4] passes, but a repeated
            // ratio fails.
            require(ratios.zipWithNext().all { (higher, lower) -> higher > lower })
            gearbox.decodeNumber("finalDrive", 0.5, 10.0)
            gearbox.decodeNumber("tireCircumferenceM", 0.5, 5.0)
            val downshiftRpm = gearbox.decodeNumber("downshiftRpm", idleRpm, limiterRpm)
            // `upshiftRpm` is always required and lies between downshift and limiter;
            // `cruiseUpshiftRpm`, if present, must lie between downshift and that upshift value.
            gearbox.decodeOptional("cruiseUpshiftRpm", downshiftRpm, gearbox.decodeNumber("upshiftRpm", downshiftRpm, limiterRpm))
            gearbox.decodeNumber("launchRpm", idleRpm, limiterRpm)
            gearbox.decodeNumber("shiftTimeMs", 0.0, 2_000.0)
            mix.decodeNumber("masterGain", 0.0, 1.0)
            mix.decodeNumber("overrunGain", 0.0, 1.5)
            // The minimum is decoded first and becomes the lower bound of the maximum, so max
            // below min fails.
            mix.decodeNumber("lowpassMaxHz", mix.decodeNumber("lowpassMinHz", 50.0, 16_000.0), 20_000.0)
            val vehicle = config.getJSONObject("vehicle")
            vehicle.decodeNumber("powerKw", 10.0, 2_000.0)
            vehicle.decodeNumber("massKg", 100.0, 10_000.0)
            vehicle.decodeNumber("topSpeedKmh", 30.0, 500.0)
            val source = config.getString("source")
            require(source in listOf("samples", "synth"))
            if (source == "synth") {
                val synth = config.getJSONObject("synth")
                require(
                    synth.getString("style") in listOf(
                        "flatplane",
                        "crossplane-v8",
                        "turbine",
                        "even-fire",
                    ),
                )
                listOf("body", "rasp", "noise", "whine", "roughness", "crackle").forEach { key ->
                    synth.decodeOptional(key, 0.0, 2.0)
                }
                synth.decodeOptional("exhaustHz", 20.0, 2_000.0)
            }
            config.optJSONObject("afterfire")?.let { afterfire ->
                listOf("crackle", "pops", "bangs", "downshift", "limiter", "level").forEach { key ->
                    afterfire.decodeOptional(key, 0.0, 2.0)
                }
                afterfire.decodeOptional("minRpm", idleRpm, limiterRpm)
                afterfire.decodeOptional("windowS", 0.1, 10.0)
                // An afterfire block may not name its own files; only layers and `shiftSound` add
                // entries to `names`.
                require(!afterfire.has("files"))
                require(!afterfire.has("enabled") || afterfire.get("enabled") is Boolean)
            }
            val layers = config.getJSONArray("layers")
            require(layers.length() in 3..32)
            val files = payload.getJSONObject("files")
            val names = linkedSetOf<String>()
            val loads = linkedSetOf<String>()
            val identifiers = linkedSetOf<String>()
            for (index in 0 until layers.length()) {
                val layer = layers.getJSONObject(index)
                // `add` returns false for a repeat, so duplicate layer ids are rejected.
                require(identifiers.add(layer.getString("id")))
                layer.decodeNumber("rpm", 100.0, 18_000.0)
                layer.decodeOptional("gain", 0.0, 2.0)
                val load = layer.getString("load")
                require(load in listOf("off", "on", "idle"))
                loads.add(load)
                // Layer files are only checked for sample sources, so for synth only `shiftSound`
                // can add names.
                if (source == "samples") files.decodeFile(names, layer.getString("file"))
            }
            // The `off` load is optional, but at least one `idle` and one `on` layer are required.
            require(loads.contains("idle") && loads.contains("on"))
            config.optJSONObject("shiftSound")?.also { sound ->
                files.decodeFile(names, sound.getString("file"))
                sound.decodeNumber("gain", 0.0, 2.0)
            }
            // Every bundled file must be referenced, and every reference bundled.
            require(files.keys().asSequence().toSet() == names)
            return EngineSoundBank(payload)
        }

        /**
         * `isFinite` rejects NaN and infinities before the inclusive range check.
         */
        private fun JSONObject.decodeNumber(key: String, min: Double, max: Double): Double =
            getDouble(key).also { require(it.isFinite() && it in min..max) }

        private fun JSONObject.decodeOptional(key: String, min: Double, max: Double) {
            if (has(key)) decodeNumber(key, min, max)
        }

        private fun JSONObject.decodeFile(names: MutableSet<String>, name: String) {
            require(Regex("[a-zA-Z0-9_-]+\\.wav").matches(name))
            // A file shared by several layers is decoded and validated only once; a missing key or
            // bad base64 throws.
            if (names.add(name)) validateWav(Base64.getDecoder().decode(getString(name)))
        }

        // Accepts only 16-bit PCM WAV data, mono or stereo; the buffer is wiped afterwards.
        private fun validateWav(bytes: ByteArray) {
            try {
                // A size of 44 bytes fits a minimal RIFF header, fmt chunk and data header; the
                // upper limit is 4 MiB.
                require(bytes.size in 44..(4 * 1024 * 1024))
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                fun tag(offset: Int) = bytes.copyOfRange(offset, offset + 4).toString(Charsets.US_ASCII)
                require(tag(0) == "RIFF" && tag(8) == "WAVE")
                // The RIFF size field counts everything after its first 8 bytes, so it must equal
                // the buffer size minus 8.
                require(buffer.getInt(4) + 8L == bytes.size.toLong())
                var offset = 12
                var channels = 0
                var sampleRate = 0
                var frames = -1
                // Walks the chunks in order; a trailing fragment shorter than a chunk header is
                // ignored.
                while (offset + 8 <= bytes.size) {
                    val chunkSize = buffer.getInt(offset + 4)
                    // A negative size means an unsigned value of 2^31 or more; the sum uses Long
                    // so it cannot overflow Int.
                    require(chunkSize >= 0 && offset + 8L + chunkSize <= bytes.size)
                    when (tag(offset)) {
                        "fmt " -> {
                            require(chunkSize >= 16 && channels == 0)
                            // The format tag at offset 8 must be 1, which is integer PCM; bits per
                            // sample at offset 22 must be 16.
                            require(buffer.getShort(offset + 8).toInt() == 1)
                            require(buffer.getShort(offset + 22).toInt() == 16)
                            channels = buffer.getShort(offset + 10).toInt()
                            sampleRate = buffer.getInt(offset + 12)
                            require(channels in 1..2 && sampleRate in 16_000..48_000)
                            // Block align must equal channels times 2 bytes, so 2 for mono and 4
                            // for stereo.
                            require(buffer.getShort(offset + 20).toInt() == channels * 2)
                        }
                        "data" -> {
                            // The data chunk must follow fmt, appear only once and hold whole
                            // frames; for stereo, 4000 bytes gives 1000 frames.
                            require(channels > 0 && frames == -1 && chunkSize % (channels * 2) == 0)
                            frames = chunkSize / channels / 2
                        }
                    }
                    // Chunks with an odd size are followed by one pad byte, which is skipped here.
                    offset += 8 + chunkSize + chunkSize % 2
                }
                // This allows at least 16 frames and at most 20 seconds; at 48000 Hz that is
                // 960000 frames.
                require(channels > 0 && frames in 16..(sampleRate * 20))
            } finally {
                // Runs whether validation succeeds or throws.
                bytes.fill(0)
            }
        }
    }
}
