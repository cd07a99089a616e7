/*
 * Reads settings under the edp prefix through the inherited configuration base and reports whether
 * the feature is switched on.
 */
package com.torneno.rdbms.edp.v1.config;

import com.torneno.common.config.AbstractConfiguration;

import java.util.Arrays;

public class EdpConfiguration extends AbstractConfiguration {

    private static final String PREFIX = "edp";

    private static final String[] EDP_TOGGLES = new String[] {
            "allowMySqlOverVPN",
            "allowDatabaseAccessOverVPN",
            "allowDatabaseAccessOverPrivateLink" };

    public EdpConfiguration() {
        super(PREFIX, false);
    }

    /**
     * The feature is on when any one toggle reads exactly "true"; a missing value or another
     * casing such as "TRUE" counts as off.
     */
    public boolean isEdpEnabled() {
        return Arrays.stream(EDP_TOGGLES)
                .anyMatch(toggle -> "true".equals(super.getString(toggle)));
    }
}
