/*
 * Stand-in for the notice service's hosts (notice.example, notice-beta.example), as the notice
 * stand-in (jp.quatenex.common.android.notice.LineNotice) fetches them: GET /notices answers the
 * data folder's notices.json (the notices, the app info and the boards), each board entry's
 * "daysAgo" turned into the "date" (yyyy-MM-dd) that many days before today, so that an entry stays
 * as new as the data means it. Without notices.json it is 404.
 */
package standin.server;

import java.time.LocalDate;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class NoticeApi {

    private final Data data;

    NoticeApi(Data data) {
        this.data = data;
    }

    Http.Router router() {
        return new Http.Router().on("GET", "/notices", (r, m) -> notices());
    }

    private Http.Response notices() throws Exception {
        JsonObject notices = data.notices();
        if (notices == null) {
            return Http.text(404, "no notices.json");
        }
        JsonObject boards = notices.has("boards") ? notices.getAsJsonObject("boards") : new JsonObject();
        for (Map.Entry<String, JsonElement> board : boards.entrySet()) {
            for (JsonElement entry : board.getValue().getAsJsonArray()) {
                JsonElement daysAgo = entry.getAsJsonObject().remove("daysAgo");
                if (daysAgo != null) {
                    entry.getAsJsonObject().addProperty("date", LocalDate.now().minusDays(daysAgo.getAsLong()).toString());
                }
            }
        }
        return Http.json(200, notices);
    }
}
