/*
 * Checks that DrugReferenceItemCacheService goes to the network only for a version it has not
 * stored. The first call, with a fresh version, fetches from a PerfektiveStandIn after logging in.
 * With the server stopped, the same version and a null map still return the stored list, while a
 * higher version fails with NetworkException.
 */
package com.melnevel.registrar.service.reference;

import static org.junit.jupiter.api.Assertions.*;

import com.melnevel.gipsy.medula.dto.ReferenceItemVersionInfoDto;
import com.melnevel.gipsy.medula.dto.SimplifiedDrug;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.NetworkException;
import com.melnevel.registrar.service.PersistenceService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.PerfektiveStandIn;

class ReferenceItemCacheServiceTest {

    @AfterEach
    void close() {
        // Closes the shared store so the next test, or another PersistenceService, can open it
        // again; an open store stays locked.
        PersistenceService.getInstance().close();
    }

    static Map<String, ReferenceItemVersionInfoDto> version(long version) {
        ReferenceItemVersionInfoDto info = new ReferenceItemVersionInfoDto();
        info.setVersion(version);
        return Map.of("drugs", info);
    }

    @Test
    void fetchesOnlyWhenTheVersionChanges() throws Exception {
        PerfektiveStandIn standIn = new PerfektiveStandIn(Path.of("stubs/servers/perfektive-data.json"));
        standIn.start(0);
        DrugReferenceItemCacheService drugs = new DrugReferenceItemCacheService();
        // nanoTime gives a version that the store is unlikely to hold from an earlier run, so this
        // first call has to fetch.
        long version = System.nanoTime();
        List<SimplifiedDrug> fetched;
        try {
            GipsyIntegrationService.getInstance().loginToPerfektive(standIn.url(), "manual@example.com", "Sifre123");
            fetched = drugs.retrieveData(version(version));
            assertFalse(fetched.isEmpty());
        } finally {
            // Stopping the server here means any later call that tries to fetch must fail; that is
            // how the assertions below tell a stored answer from a fetched one.
            standIn.stop();
        }
        List<SimplifiedDrug> stored = drugs.retrieveData(version(version));
        assertEquals(fetched.get(0).getBarcode(), stored.get(0).getBarcode());
        assertEquals(fetched.size(), drugs.retrieveData(null).size());
        assertThrows(NetworkException.class, () -> drugs.retrieveData(version(version + 1)));
    }
}
