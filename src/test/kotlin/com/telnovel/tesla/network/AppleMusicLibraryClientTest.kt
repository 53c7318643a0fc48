package com.telnovel.tesla.network

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppleMusicLibraryClientTest {
    @After
    fun clearOverride() {
        System.clearProperty("maodou.api.baseUrl")
    }

    @Test
    fun pageIsFetchedFromTheOverriddenHostAndItsNextPathNormalized() = runBlocking {
        System.setProperty("maodou.api.baseUrl", "http://127.0.0.1:8123/")
        val urls = mutableListOf<String>()
        val body = """{"data":[{"id":"i.1","type":"library-songs","attributes":{"name":"Song","artistName":"Artist",
            "artwork":{"url":"https://art.example/{w}x{h}bb.jpg"},"playParams":{"id":"i.1","kind":"song"},"inFavorites":true}},
            {"id":"x","type":"library-albums","attributes":{}}],"next":"/v1/me/library/songs?offset=100&extend=artists"}"""
        val client = AppleMusicLibraryClient(object : HttpTransport {
            override suspend fun execute(request: HttpRequest): HttpResponse {
                urls += request.url
                return HttpResponse(200, emptyMap(), body.toByteArray())
            }
        })
        val page = client.fetchPage(AppleMusicCredentials("developer", "user"), AppleMusicLibraryRequestPolicy.InitialPath)
        assertEquals(listOf("http://127.0.0.1:8123/v1/me/library/songs?extend=inFavorites&limit=100"), urls)
        assertEquals("/v1/me/library/songs?extend=artists%2CinFavorites&limit=100&offset=100", page.nextPath)
        val song = page.songs.single()
        assertEquals(listOf("i.1", "Song", "Artist", "https://art.example/160x160bb.jpg", true),
            listOf(song.identifier, song.title, song.artist, song.artworkUrl, song.inFavorites))
    }
}
