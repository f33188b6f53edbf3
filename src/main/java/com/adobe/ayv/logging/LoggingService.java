/*
 * Turns a client event into a flat JSON object and posts it to the configured logging endpoint
 * without blocking the caller. A LogBuilder, an inner class bound to its service, collects the
 * fields. send serializes them on the calling thread, writes them to the debug log and queues post
 * on the background executor, which looks the endpoint up only when it runs. A failure at any step
 * is logged and the event is dropped; nothing is retried.
 */
package com.adobe.ayv.logging;

import com.adobe.ayv.configuration.SettingsService;
import com.adobe.ayv.debug.log.DpsLog;
import com.adobe.ayv.debug.log.DpsLogCategory;
import com.adobe.ayv.utils.HttpUtils;
import com.adobe.ayv.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.StringWriter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reports client events (download, parse, entitlement and update failures) to the remote logging
 * service, whose address comes from the configuration ("logging" endpoint). Local logcat output
 * goes through DpsLog instead.
 * <p>
 * Usage: createLogBuilder(), the setters that apply, then send(). Each event is POSTed as one JSON
 * object on the background executor; without a logging endpoint it is only written to DpsLog.
 */
@Singleton
public class LoggingService {

    /**
     * Content type of every POST body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * The constant names are written out as the report's string values, so renaming a constant
     * changes what the service receives.
     */
    public enum ClientEvent {
        ArticleDownloadError,
        ArticleManifestError,
        ArticleParseError,
        ArticleUpdateError,
        DownloadError,
        EntitlementError,
        EntitlementUpdateError,
        UpdateError
    }

    public enum ClientEventErrorType {
        entitlement,
        failureResponse,
        missingData,
        unexpectedResponse,
        xmlParse
    }

    public enum ClientEventUnderlyingReason {
        MD5Mismatch,
        RequestFailed
    }

    /**
     * Details of a failed request; null fields are left out of the report.
     */
    public static class ClientEventPayload {
        /**
         * Public fields set directly by callers; the status code is a string and is sent as one.
         */
        public String httpStatusCode;
        public String message;
        public String requestUrl;
    }

    private final SettingsService _settingsService;
    private final HttpUtils _httpUtils;
    private final BackgroundExecutor _executor;
    private final JsonFactory _jsonFactory;

    @Inject
    public LoggingService(SettingsService settingsService, HttpUtils httpUtils, BackgroundExecutor executor, JsonFactory jsonFactory) {
        _settingsService = settingsService;
        _httpUtils = httpUtils;
        _executor = executor;
        _jsonFactory = jsonFactory;
    }

    public LogBuilder createLogBuilder() {
        return new LogBuilder();
    }

    /**
     * Collects one event. Nothing is reported until send() is called.
     */
    public class LogBuilder {
        /**
         * Every field is optional; a field left null is left out of the JSON.
         */
        private String _entityId;
        private ClientEvent _clientEvent;
        private ClientEventErrorType _clientEventErrorType;
        private ClientEventUnderlyingReason _clientEventUnderlyingReason;
        private String _message;
        private ClientEventPayload _payload;

        private LogBuilder() {
        }

        public LogBuilder setEntityId(String entityId) {
            _entityId = entityId;
            return this;
        }

        public LogBuilder setClientEvent(ClientEvent clientEvent) {
            _clientEvent = clientEvent;
            return this;
        }

        public LogBuilder setClientEventErrorType(ClientEventErrorType clientEventErrorType) {
            _clientEventErrorType = clientEventErrorType;
            return this;
        }

        public LogBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason clientEventUnderlyingReason) {
            _clientEventUnderlyingReason = clientEventUnderlyingReason;
            return this;
        }

        public LogBuilder setMessage(String message) {
            _message = message;
            return this;
        }

        public LogBuilder setPayload(ClientEventPayload payload) {
            _payload = payload;
            return this;
        }

        /**
         * Reports the event in the background; the caller never waits for the network.
         */
        public void send() {
            // The JSON is built here, so setters called after send don't change this event. The
            // same builder can be sent again and gets a new timestamp.
            final String json;
            try {
                json = toJson();
            } catch (IOException e) {
                // A serialization failure loses only this event; nothing is queued.
                DpsLog.e(DpsLogCategory.LOGGING, e, "Could not build the client event");
                return;
            }
            DpsLog.d(DpsLogCategory.LOGGING, "Client event: %s", json);

            // The task captures only the finished string, so the builder is never read on the
            // executor thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    post(json);
                }
            });
        }

        private String toJson() throws IOException {
            StringWriter writer = new StringWriter();
            JsonGenerator generator = _jsonFactory.createGenerator(writer);
            // Fields are written in a fixed order, for example
            // {"clientEvent":"DownloadError","clientEventErrorType":"failureResponse","payload":{"httpStatusCode":"404"},"timestamp":...}.
            // A payload whose fields are all null is still written, as "payload":{}.
            generator.writeStartObject();
            writeField(generator, "clientEvent", _clientEvent);
            writeField(generator, "clientEventErrorType", _clientEventErrorType);
            writeField(generator, "clientEventUnderlyingReason", _clientEventUnderlyingReason);
            writeField(generator, "entityId", _entityId);
            writeField(generator, "message", _message);
            if (_payload != null) {
                generator.writeObjectFieldStart("payload");
                writeField(generator, "httpStatusCode", _payload.httpStatusCode);
                writeField(generator, "message", _payload.message);
                writeField(generator, "requestUrl", _payload.requestUrl);
                generator.writeEndObject();
            }
            // Milliseconds since the epoch at send time; always present.
            generator.writeNumberField("timestamp", System.currentTimeMillis());
            generator.writeEndObject();
            // Closing flushes the generator into the StringWriter, so toString has to come after
            // it.
            generator.close();
            return writer.toString();
        }

        private void writeField(JsonGenerator generator, String name, Object value) throws IOException {
            if (value != null) {
                // Every value, enums included, goes out as a JSON string through toString.
                generator.writeStringField(name, value.toString());
            }
        }
    }

    private void post(String json) {
        try {
            // Read on the executor thread for each event, so a changed endpoint also applies to
            // events that are still queued.
            String endpoint = _settingsService.getLoggingEndpoint();
            if (endpoint == null) {
                DpsLog.w(DpsLogCategory.LOGGING, "No logging endpoint; client event not sent");
                return;
            }
            Request request = _httpUtils.createRequestBuilder()
                    .url(endpoint)
                    .post(RequestBody.create(JSON, json))
                    .build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            // The body is closed before the status check so the connection is released whatever
            // the answer; its content is never read.
            response.body().close();
            // A non-2xx answer is only logged, and the event is not resent.
            if (!response.isSuccessful()) {
                DpsLog.w(DpsLogCategory.LOGGING, "Logging service answered %d", response.code());
            }
        } catch (IOException e) {
            // Only IOException is caught here; any other exception reaches the executor.
            DpsLog.w(DpsLogCategory.LOGGING, e, "Client event not sent");
        }
    }
}
