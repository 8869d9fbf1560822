/*
 * Configures the inherited reference item cache with the name "icd10" and SimplifiedIcd10 as its
 * item type.
 */
package com.melnevel.registrar.service.reference;

import com.melnevel.gipsy.medula.dto.SimplifiedIcd10;

public class Icd10ReferenceItemCacheService extends AbstractReferenceItemCacheService<SimplifiedIcd10> {

    public Icd10ReferenceItemCacheService() {
        super("icd10", SimplifiedIcd10.class);
    }
}
