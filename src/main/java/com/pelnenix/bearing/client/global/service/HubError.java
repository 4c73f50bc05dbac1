/*
 * Pairs a HubErrorCode with optional details of a failed hub request: the exception, the HTTP
 * headers and a message text. getMessage gives the user-facing text tied to the code, not the
 * stored hub message. fromException builds a generic error from any Throwable.
 */
package com.pelnenix.bearing.client.global.service;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Sets the Error Code and the corresponding
 * HTTP status and Error code from CompassHub for
 * the error that occurred on hub.
 */

public class HubError {
    /**
     * Set only through setException and stays null otherwise.
     */
    private Exception exception;
    private HttpHeaders headers;
    private HubErrorCode statusCode;
    /**
     * The raw message that fromException takes from the Throwable; getMessage never returns it.
     */
    private String hubErrorMessage;

    public HubError() {
    }

    public HubError(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }

    public HubErrorCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(HubErrorCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getHubErrorMessage() {
        return hubErrorMessage;
    }

    public void setHubErrorMessage(String hubErrorMessage) {
        this.hubErrorMessage = hubErrorMessage;
    }

    public enum HubErrorCode {
        /**
         * Each display string is looked up once, when the enum class is first initialized. The
         * application context must therefore exist before any HubErrorCode is touched, and later
         * resource changes do not update these strings.
         */
        DEVICE_OFFLINE(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_device_is_offline)),
        UNAUTHORIZED_REQUEST(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_access_denied)),
        ERROR_PROCESSING_ITEM(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_error_processing)),
        ITEM_NOT_FOUND(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_item_not_found)),
        CONNECT_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
        NOT_MODIFIED(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_content_not_modified)),
        GENERIC_EXCEPTION(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error)),
        IMAGE_UPLOAD_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_image_upload_failed)),
        /**
         * Shares its text with CONNECT_EXCEPTION, so callers that need to tell the two apart must
         * compare the codes, not the messages.
         */
        GATEWAY_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.compass_hub_handler_message_could_not_connect)),
        NETWORK_REQUEST_TIMEOUT(ApplicationDelegate.getContext().getString(R.string.universal_server_request_error));

        private String messageToDisplay;

        HubErrorCode(String messageToDisplay) {
            this.messageToDisplay = messageToDisplay;
        }

        public String getMessageString() {
            return messageToDisplay;
        }
    }

    /**
     * Returns null when no status code is set, for example after the no-argument constructor.
     */
    public String getMessage() {
        if (this.statusCode != null) {
            return this.statusCode.getMessageString();
        }
        return null;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return this.exception;
    }

    @Override
    public String toString() {
        // With no code set, both fields print as "null".
        return String.format("Status Code = %s, Error Message = %s", this.statusCode, this.getMessage());
    }

    /**
     * Always gives GENERIC_EXCEPTION with empty headers; e must be non-null because its message is
     * read directly.
     */
    public static HubError fromException(Throwable e) {
        HubError hubError = new HubError();
        hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        hubError.setHubErrorMessage(e.getMessage());
        hubError.setHeaders(new HttpHeaders());
        return hubError;
    }
}
