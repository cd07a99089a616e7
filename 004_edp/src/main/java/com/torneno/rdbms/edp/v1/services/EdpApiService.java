/*
 * Contract for changing a user's password and for granting or revoking that user's table
 * permissions in a schema, with failures raised as EdpApiException.
 */
package com.torneno.rdbms.edp.v1.services;

import com.torneno.rdbms.edp.exceptions.EdpApiException;
import com.torneno.rdbms.edp.utils.EdpApiType;

import java.util.List;

public interface EdpApiService {

    void updatePassword(String username, String password) throws EdpApiException;

    void adjustTablePermissions(EdpApiType apiType, String username, String schema, List<String> tables)
            throws EdpApiException;

}
