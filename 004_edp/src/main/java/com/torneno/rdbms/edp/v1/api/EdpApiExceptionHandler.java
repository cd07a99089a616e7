/*
 * Turns exceptions raised while serving the credential and table-permission endpoints into JSON
 * error responses and records a failure audit entry. Domain exceptions bring their own response
 * message, username and message parameters. Any other exception is mapped first by its type, then
 * by request path, to a response message, with an empty username and no parameters. Both handlers
 * end in writeResponse, which picks the audit type from the path info, logs the exception at debug
 * level and writes a body whose HTTP status comes from the chosen message.
 */
package com.torneno.rdbms.edp.v1.api;

import com.torneno.rdbms.edp.exceptions.EdpApiException;
import com.torneno.rdbms.edp.monitor.EdpApiAuditLogger;
import com.torneno.rdbms.edp.utils.EdpApiResponseMessage;
import com.torneno.rdbms.edp.utils.EdpApiType;
import com.torneno.rdbms.edp.v1.model.EdpApiUpdateResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.method.annotation.ExceptionHandlerExceptionResolver;

@RestControllerAdvice
public class EdpApiExceptionHandler extends ExceptionHandlerExceptionResolver {

  /**
   * One shared mapper serializes every error body; Jackson mappers are safe to share across
   * threads once configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final Logger LOG = LoggerFactory.getLogger(EdpApiExceptionHandler.class);
  /**
   * These paths are compared with the request's path info, not the full URI, so they leave out the
   * servlet path.
   */
  private static final String ADD_PERMISSIONS_PATH = "/v1/edp-permissions/add";
  /**
   * Matched by prefix because the username follows in the path, e.g. /v1/edp-credentials/someUser.
   */
  private static final String CHANGE_PASSWORD_BASE_PATH = "/v1/edp-credentials";
  private static final String REMOVE_PERMISSIONS_PATH = "/v1/edp-permissions/remove";
  /**
   * Has one placeholder for the username; the exception passed after it is logged by SLF4J as a
   * throwable with its stack trace.
   */
  public static final String LOG_MESSAGE = "Exception when using the EDP API [{}]";
  private static final String ERROR_TITLE = "An error has occurred";

  @ExceptionHandler(EdpApiException.class)
  public void handleEdpException(final HttpServletRequest request, 
                                        final HttpServletResponse response, 
                                         final EdpApiException ex) throws Exception {
    // The exception already carries the response message, the database username and any message
    // parameters, so no mapping is needed here.
    writeResponse(ex, ex.getApiResponse(), request, response, ex.getDatabaseUsername(), ex.getMessageParams());
  }

  @ExceptionHandler(Exception.class)
  public void handleSpringException(final HttpServletRequest request, 
                                        final HttpServletResponse response, 
                                         final Exception ex) throws Exception {
    EdpApiResponseMessage apiResponseMessage;
    // The framework exception types are tested before the path, so a malformed body sent to the
    // add path gets REQUEST_MALFORMED, not PERMISSIONS_UPDATE_FAILED.
    if (ex instanceof HttpMessageNotReadableException) {
        apiResponseMessage = EdpApiResponseMessage.REQUEST_MALFORMED;
      } else if (ex instanceof HttpMediaTypeNotSupportedException) {
        apiResponseMessage = EdpApiResponseMessage.CONTENT_TYPE_NOT_SUPPORTED;
      } else if (ex instanceof HttpRequestMethodNotSupportedException) {
        apiResponseMessage = EdpApiResponseMessage.INVALID_HTTP_METHOD;
      } else if (ex instanceof NoHandlerFoundException) {
        apiResponseMessage = EdpApiResponseMessage.INVALID_URI_PATH;
      } else if (ADD_PERMISSIONS_PATH.equals(request.getPathInfo()) || REMOVE_PERMISSIONS_PATH.equals(request.getPathInfo())) {
        apiResponseMessage = EdpApiResponseMessage.PERMISSIONS_UPDATE_FAILED;
      } else {
        // Any other exception not matched above is reported as a failed password update.
        apiResponseMessage = EdpApiResponseMessage.PASSWORD_UPDATE_FAILED;
      }

    // No username can be known for these exceptions, so the audit gets an empty username and the
    // message gets no parameters.
    writeResponse(ex, apiResponseMessage, request, response, "", null);
  }

  private void writeResponse(final Exception ex,
                             final EdpApiResponseMessage apiResponse, 
                             final HttpServletRequest request, 
                             final HttpServletResponse response, 
                             final String username,
                              final String[] messageParams) throws IOException {

    String path = request.getPathInfo();

    // Exact matches for the two permission paths are checked before the password prefix.
    if (path.equals(ADD_PERMISSIONS_PATH)) {
      EdpApiAuditLogger.logFailureAudit(EdpApiType.ADD_TABLE_PERMISSIONS, username, apiResponse);
    } else if (path.equals(REMOVE_PERMISSIONS_PATH)) {
      EdpApiAuditLogger.logFailureAudit(EdpApiType.REMOVE_TABLE_PERMISSIONS, username, apiResponse);
    } else if (path.startsWith(CHANGE_PASSWORD_BASE_PATH)) {
      EdpApiAuditLogger.logFailureAudit(EdpApiType.CHANGE_PASSWORD, username, apiResponse);
    } else {
      // An unrecognised path skips the audit entry, but the error response below is still written.
      LOG.error("Unknown API path detected for EDP API Exception Handling: " + path);
    }

    LOG.debug(LOG_MESSAGE, username, ex);
    // The URI comes from the request bound to the current thread; it is the full request URI,
    // unlike the path info used above.
    EdpApiUpdateResponse updateResponse = new EdpApiUpdateResponse(getRequestURI(),
                                                                 apiResponse.getErrorCode()
                                                                            .toString(),
                                                                 apiResponse.getMessage(messageParams),
                                                                 ERROR_TITLE);
    // The header and status are set before the body is written, because the response cannot change
    // them once it is committed.
    response.setHeader(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_JSON_VALUE);
    response.setStatus(apiResponse.getHttpCode());
    response.getWriter().write(MAPPER.writeValueAsString(updateResponse));
  }

  private static String getRequestURI() {
    return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest()
                                                                                       .getRequestURI();
  }
}
