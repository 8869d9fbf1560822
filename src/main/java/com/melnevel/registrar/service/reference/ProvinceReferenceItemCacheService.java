/*
 * Configures the inherited reference item cache with the name "provinces" and SimplifiedProvince
 * as its item type.
 */
package com.melnevel.registrar.service.reference;

import com.melnevel.gipsy.medula.dto.SimplifiedProvince;

public class ProvinceReferenceItemCacheService extends AbstractReferenceItemCacheService<SimplifiedProvince> {

    public ProvinceReferenceItemCacheService() {
        super("provinces", SimplifiedProvince.class);
    }
}
