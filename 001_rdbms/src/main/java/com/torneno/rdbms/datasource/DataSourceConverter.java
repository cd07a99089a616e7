/*
 * Builds a DataSourceDto from a DataSourceInfo by copying its fields, turning the type into its
 * display name and keeping the password in its stored form wrapped as EncryptedText. The modified
 * timestamp and modifier username are filled only when audit info is present; the username is
 * resolved through UserService from the updater's id.
 */
package com.torneno.rdbms.datasource;

import com.torneno.security.audit.AuditInfo;
import com.torneno.security.user.service.UserService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DataSourceDto;
import com.torneno.type.refs.EncryptedText;
import com.torneno.type.refs.UserRef;
import com.google.common.collect.Sets;

import java.util.Objects;

public class DataSourceConverter {

    public DataSourceDto convertDataSourceInfoToDto(TypeService typeService, UserService userService, DataSourceInfo dataSourceInfo) {
        DataSourceDto dataSourceDto = new DataSourceDto(typeService);
        dataSourceDto.setId(dataSourceInfo.getId());
        dataSourceDto.setUuid(dataSourceInfo.getUuid());
        dataSourceDto.setName(dataSourceInfo.getName());
        dataSourceDto.setType(dataSourceInfo.getType().getDisplayName());
        dataSourceDto.setConnectionUrl(dataSourceInfo.getConnectionUrl());
        dataSourceDto.setUsername(dataSourceInfo.getUsername());
        dataSourceDto.setPassword(new EncryptedText(dataSourceInfo.getPassword()));
        AuditInfo auditInfo = dataSourceInfo.getAuditInfo();
        // With no audit info, modifiedTs and modifiedBy stay unset on the DTO.
        if(!Objects.isNull(auditInfo)) {
            dataSourceDto.setModifiedTs(auditInfo.getUpdatedTs());
            dataSourceDto.setModifiedBy(getModifiedByUsername(userService, auditInfo));
        }
        return dataSourceDto;
    }

    private String getModifiedByUsername(UserService userService, AuditInfo auditInfo) {
        UserRef user = auditInfo.getUpdatedBy();
        if(user == null) {
            return null;
        }
        Long id = user.getId();
        // The single id is wrapped in a one-element set for the bulk lookup, and the result is
        // whatever the returned map holds for that id.
        return userService.getUsernamesFromIds(Sets.newHashSet(id)).get(id);
    }

}
