/*
 * Maps a response to its Location header, wrapped in RedirectLocation; the value is null when the
 * header is absent.
 */
package ir.dorravo.api

import io.reactivex.rxjava3.functions.Function
import ir.dorravo.storage.rx.RedirectLocation
import retrofit2.Response

internal object RedirectLocationMapper : Function<Response<*>, RedirectLocation<String?>> {
    override fun apply(response: Response<*>): RedirectLocation<String?> {
        return RedirectLocation(
            response.headers().get("location")
        )
    }
}
