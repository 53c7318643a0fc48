package stubs.backend

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PhoneSignInStubTest {
    private fun post(backend: StubBackend, path: String, body: JSONObject): Pair<Int, JSONObject> {
        val connection = URL(backend.url + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    @Test
    fun smsCodeSignsInOnlyWithTheIssuedCodeAndMembershipStaysUnpaid() = StubBackend.start().use { backend ->
        val phone = "13800138000"
        val (_, sent) = post(backend, "speed/account/phone/send", JSONObject().put("phone", phone))
        val challengeId = sent.getString("challengeId")
        val code = backend.store.challenges.getValue(challengeId).getString("code")
        val wrong = ((code.toInt() + 1) % 10_000).toString().padStart(4, '0')
        val login = JSONObject().put("phone", phone).put("challengeId", challengeId)

        val (refusedStatus, refused) = post(backend, "speed/account/phone/login", JSONObject(login.toString()).put("code", wrong))
        assertEquals(400 to "sms_code_invalid", refusedStatus to refused.getString("error"))

        val (_, session) = post(backend, "speed/account/phone/login", login.put("code", code))
        val token = JSONObject().put("sessionToken", session.getString("sessionToken"))
        assertEquals(false, session.getJSONObject("membership").getBoolean("active"))

        backend.markPaid(session.getString("userId"))
        val (_, status) = post(backend, "speed/account/phone/status", token)
        assertEquals(true, status.getJSONObject("membership").getBoolean("active"))
    }
}
