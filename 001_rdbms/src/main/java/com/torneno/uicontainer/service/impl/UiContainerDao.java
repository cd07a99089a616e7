package com.torneno.uicontainer.service.impl;

import com.torneno.common.persistence.GenericDao;
import com.torneno.uicontainer.UiContainer;

/**
 * Persistence operations for UiContainer.
 */
public interface UiContainerDao extends GenericDao<UiContainer, Long> {
}
