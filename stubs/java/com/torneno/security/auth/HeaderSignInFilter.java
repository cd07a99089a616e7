// Stand-in for the host program's sign-in (not rebuilt here): the caller names itself in request headers.
package com.torneno.security.auth;

import com.torneno.type.refs.UserRef;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Takes the caller from the headers X-User (username, required), X-User-Uuid and X-User-Groups (group
 * uuids separated by commas) and puts its SecurityContext on the request; a request without X-User
 * gets 401. It trusts the headers, so the program must sit behind the real sign-in.
 */
public class HeaderSignInFilter implements Filter {
  private static final String USER_HEADER = "X-User";
  private static final String USER_UUID_HEADER = "X-User-Uuid";
  private static final String GROUPS_HEADER = "X-User-Groups";

  @Override
  public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
      throws IOException, ServletException {
    HttpServletRequest request = (HttpServletRequest) req;
    String username = request.getHeader(USER_HEADER);
    if (StringUtils.isBlank(username)) {
      ((HttpServletResponse) resp).sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return;
    }
    Set<String> groups = new HashSet<String>(
        Arrays.asList(StringUtils.split(StringUtils.defaultString(request.getHeader(GROUPS_HEADER)), ", ")));
    UserRef user = new UserRef(null, request.getHeader(USER_UUID_HEADER), username);
    request.setAttribute(SpringSecurityContextHelper.REQUEST_ATTRIBUTE, new SecurityContext(user, groups, false));
    chain.doFilter(req, resp);
  }
}
