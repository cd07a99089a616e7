/*
 * Publishes a data source change notice on the transient "datasource/update" topic. The notice is
 * a one-entry map from that same string to the given data source key, and failures surface as the
 * checked exceptions sendMessage declares.
 */
package com.torneno.rdbms.datasource;

import com.appian.logging.AppianLogger;
import com.torneno.cache.persist.TransientTopic;
import com.torneno.suiteapi.messaging.InvalidJMSDestinationException;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.jms.JMSException;
import javax.naming.NamingException;

public class DataSourceUpdateMessageSender {

    private static final AppianLogger LOG = AppianLogger.getLogger(DataSourceUpdateMessageSender.class);

    public static final String DATASOURCE_UPDATE = "datasource/update";

    public void sendMessage(String dataSourceKey)
            throws InvalidJMSDestinationException, IOException, JMSException, NamingException {
        LOG.debug("Sending JMS Topic of type [" + DATASOURCE_UPDATE + "] with dataSourceKey [" + dataSourceKey + "]");
        // This is a raw Map whose key and value are both strings, for example {"datasource/update"
        // -> "sales"}.
        Map map = Maps.newHashMap();
        map.put(DATASOURCE_UPDATE, dataSourceKey);

        TransientTopic.put(DATASOURCE_UPDATE, map);
    }
}
