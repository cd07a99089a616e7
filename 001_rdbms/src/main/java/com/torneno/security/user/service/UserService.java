package com.torneno.security.user.service;

import java.util.Map;
import java.util.Set;

/**
 * Looks up users of the primary data source.
 */
public interface UserService {

  /**
   * Ids with no user have no entry in the returned map.
   */
  Map<Long, String> getUsernamesFromIds(Set<Long> ids);
}
