/*
 * Configures the inherited reference item cache with the name "drugs" and SimplifiedDrug as its
 * item type.
 */
package com.melnevel.registrar.service.reference;

import com.melnevel.gipsy.medula.dto.SimplifiedDrug;

public class DrugReferenceItemCacheService extends AbstractReferenceItemCacheService<SimplifiedDrug> {

    public DrugReferenceItemCacheService() {
        super("drugs", SimplifiedDrug.class);
    }
}
