/*
 * Configures the inherited reference item cache with the name "frequentIcd10" and
 * FrequentIcd10Proxy items.
 */
package com.melnevel.registrar.service.reference;

public class FrequentIcd10ReferenceItemCacheService extends AbstractReferenceItemCacheService<FrequentIcd10Proxy> {

    public FrequentIcd10ReferenceItemCacheService() {
        super("frequentIcd10", FrequentIcd10Proxy.class);
    }
}
