/*
 * Configures the inherited reference item cache with the name "medulaLists" and
 * SimplifiedMedulaListProxy as its item type.
 */
package com.melnevel.registrar.service.reference;

import com.melnevel.registrar.service.medula.SimplifiedMedulaListProxy;

public class MedulaListReferenceItemCacheService extends AbstractReferenceItemCacheService<SimplifiedMedulaListProxy> {

    public MedulaListReferenceItemCacheService() {
        super("medulaLists", SimplifiedMedulaListProxy.class);
    }
}
