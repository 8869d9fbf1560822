package com.melnevel.registrar.service.reference;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.ReferenceItemVersionInfoDto;
import com.melnevel.registrar.service.AuthorizationException;
import com.melnevel.registrar.service.GipsyIntegrationService;
import com.melnevel.registrar.service.NetworkException;
import com.melnevel.registrar.service.PersistenceService;
import com.melnevel.registrar.service.ServerSideException;

import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Keeps one reference list of the server in the local store together with its version, and asks
 * the server for it only when there is no stored copy or the server has another version.
 */
public abstract class AbstractReferenceItemCacheService<T> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final long UNKNOWN_VERSION = -1;

    private final String name;
    private final Class<T> itemType;

    protected AbstractReferenceItemCacheService(String name, Class<T> itemType) {
        this.name = name;
        this.itemType = itemType;
    }

    /**
     * The class ReferenceDataService registers this service under: the type of the list's items.
     */
    public Class<?> getRelatedClass() {
        return itemType;
    }

    /**
     * Only the manual prescription form shows the reference lists.
     */
    public boolean isApplicableForActions(List<PerSignAction> actions) {
        return actions.contains(PerSignAction.ManualPrescription);
    }

    /**
     * Without version information (null, or no entry for this list) the stored copy is used when
     * there is one.
     */
    public List<T> retrieveData(Map<String, ReferenceItemVersionInfoDto> versions) throws ServerSideException, AuthorizationException, NetworkException {
        ReferenceItemVersionInfoDto serverVersion = versions == null ? null : versions.get(name);
        String key = "reference." + name;
        String stored = PersistenceService.getInstance().getValue(key);
        if (stored != null) {
            try {
                JsonNode node = MAPPER.readTree(stored);
                if (serverVersion == null || serverVersion.getVersion() == node.get("version").asLong()) {
                    return MAPPER.convertValue(node.get("items"), MAPPER.getTypeFactory().constructCollectionType(List.class, itemType));
                }
            } catch (JsonProcessingException e) {
                LoggerFactory.getLogger(getClass()).error("Stored reference list {} could not be read, fetching it again.", name, e);
            }
        }
        LoggerFactory.getLogger(getClass()).info("Fetching reference list {} from the server.", name);
        List<T> items = GipsyIntegrationService.getInstance().getReferenceList(name, itemType);
        ObjectNode node = MAPPER.createObjectNode();
        node.put("version", serverVersion == null ? UNKNOWN_VERSION : serverVersion.getVersion());
        node.set("items", MAPPER.valueToTree(items));
        PersistenceService.getInstance().putValue(key, node.toString());
        return items;
    }
}
