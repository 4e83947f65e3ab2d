// Placeholder for the app-update feed of the stub server: it serves no path yet. The update
// helper replaces this file with the real feed; StubServer asks it first for every request.
package stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

object UpdateFeed {
    fun serve(request: RecordedRequest): MockResponse? = null
}
