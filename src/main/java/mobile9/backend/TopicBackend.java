/*
 * Builds a topic request from a bundle, runs it synchronously through Http under a tag unique to
 * this instance, and turns the reply into a Result: NETWORK for transport or HTTP failures, DATA
 * for bodies that don't parse or hold no value, CUSTOM for a backend message, otherwise the parsed
 * TopicResponse as data.
 */
package mobile9.backend;

import android.os.Bundle;

import com.google.gson.JsonParseException;

import java.io.IOException;

import mobile9.backend.model.TopicResponse;
import mobile9.core.App;
import mobile9.core.Error;
import mobile9.core.Http;
import mobile9.core.Result;
import okhttp3.HttpUrl;
import okhttp3.Response;

/**
 * Asks the gallery backend for a tag's topic, scoped by a section (sourceType 1) or a family (2).
 */
public class TopicBackend {
    private static final String TOPIC_URL = "https://gallery.mobile9.example/api/topic/";

    private final String familyId;
    private final String sectionId;
    private final int sourceType;

    public TopicBackend(String familyId, String sectionId, int sourceType) {
        this.familyId = familyId;
        this.sectionId = sectionId;
        this.sourceType = sourceType;
    }

    /**
     * The identity hash differs between live instances, so Http.cancel with this tag stops only
     * this backend's calls.
     */
    public String getRequestTag() {
        return "topic_backend." + System.identityHashCode(this);
    }

    /**
     * Reads "topic" and, when given, "link" (asked instead of the topic address). A response with
     * no topic but a message is the backend's own error (CUSTOM).
     */
    public Result getItems(Bundle args) {
        String link = args.getString("link");
        HttpUrl.Builder url = HttpUrl.get(link != null ? link : TOPIC_URL).newBuilder()
                .addQueryParameter("tag", args.getString("topic"));
        // Any sourceType other than 1 or 2 sends the tag alone, with no scope parameter.
        if (sourceType == 1) {
            url.addQueryParameter("section_id", sectionId);
        } else if (sourceType == 2) {
            url.addQueryParameter("family_id", familyId);
        }

        try (Response response = Http.get(url.build().toString(), getRequestTag())) {
            if (!response.isSuccessful()) {
                return new Result(Error.NETWORK);
            }
            // The whole body is read into one string; Gson yields null when it holds no JSON
            // value, which becomes DATA below.
            TopicResponse data = App.getGson().fromJson(response.body().string(), TopicResponse.class);
            if (data == null) {
                return new Result(Error.DATA);
            }
            // A null topic without messages still counts as success, so callers must allow
            // data.topic to be null.
            if (data.topic == null && data.messages != null && data.messages.length > 0) {
                return new Result(Error.CUSTOM, data.messages[0]);
            }
            return new Result(data);
        } catch (IOException e) {
            return new Result(Error.NETWORK);
        } catch (JsonParseException e) {
            return new Result(Error.DATA);
        }
    }
}
