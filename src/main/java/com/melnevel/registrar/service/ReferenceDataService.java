/*
 * Holds the registrar's reference data: drugs, all and frequent ICD-10 diagnoses, provinces and
 * Medula code lists. Each list is loaded lazily on first request and kept in memory. Loading goes
 * through cache services stored in a map keyed by class, each given the version map fetched from
 * GipsyIntegrationService; the full ICD-10 list comes straight from GipsyIntegrationService
 * instead. prepareAllData fills that version map, so getters called before it pass null versions.
 * One instance is created lazily in a static field.
 */
package com.melnevel.registrar.service;

import com.melnevel.gipsy.medula.dto.PerSignAction;
import com.melnevel.gipsy.medula.dto.ReferenceItemVersionInfoDto;
import com.melnevel.gipsy.medula.dto.SimplifiedDrug;
import com.melnevel.gipsy.medula.dto.SimplifiedIcd10;
import com.melnevel.gipsy.medula.dto.SimplifiedMedulaListItem;
import com.melnevel.gipsy.medula.dto.SimplifiedProvince;
import com.melnevel.registrar.service.medula.SimplifiedMedulaListProxy;
import com.melnevel.registrar.service.reference.AbstractReferenceItemCacheService;
import com.melnevel.registrar.service.reference.DrugReferenceItemCacheService;
import com.melnevel.registrar.service.reference.FrequentIcd10Proxy;
import com.melnevel.registrar.service.reference.FrequentIcd10ReferenceItemCacheService;
import com.melnevel.registrar.service.reference.Icd10ReferenceItemCacheService;
import com.melnevel.registrar.service.reference.MedulaListReferenceItemCacheService;
import com.melnevel.registrar.service.reference.ProvinceReferenceItemCacheService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReferenceDataService {

	protected static ReferenceDataService instance;

	/**
	 * Each list field stays null until its getter loads it, and this class never reassigns a
	 * loaded list, so a later prepareAllData does not refresh them.
	 */
	protected List<SimplifiedDrug> drugs;
	protected List<SimplifiedIcd10> allDiagnosii;
	protected List<SimplifiedIcd10> frequentDiagnosii;
	protected List<SimplifiedProvince> provinces;
	protected Map<String, List<SimplifiedMedulaListItem>> medulaLists;
	/**
	 * Keys are the Class each service is put under in the constructor; the getters look up
	 * SimplifiedDrug, FrequentIcd10Proxy, SimplifiedProvince and SimplifiedMedulaListProxy.
	 */
	protected Map<Class<?>, AbstractReferenceItemCacheService> cacheServices = new HashMap<Class<?>, AbstractReferenceItemCacheService>();

	/**
	 * Assigned only in prepareAllData and passed unchanged to every retrieveData call.
	 */
	private Map<String, ReferenceItemVersionInfoDto> lastReferenceItemVersions;

	protected ReferenceDataService() {
		DrugReferenceItemCacheService drugCacheService = new DrugReferenceItemCacheService();
		cacheServices.put(drugCacheService.getRelatedClass(), drugCacheService);

		ProvinceReferenceItemCacheService provinceCacheService = new ProvinceReferenceItemCacheService();
		cacheServices.put(provinceCacheService.getRelatedClass(),
				provinceCacheService);

		Icd10ReferenceItemCacheService icd10CacheService = new Icd10ReferenceItemCacheService();
		cacheServices.put(icd10CacheService.getClass(), icd10CacheService);

		MedulaListReferenceItemCacheService medulaListsCacheService = new MedulaListReferenceItemCacheService();
		cacheServices.put(medulaListsCacheService.getRelatedClass(),
				medulaListsCacheService);
		FrequentIcd10ReferenceItemCacheService frequent = new FrequentIcd10ReferenceItemCacheService();
		cacheServices.put(frequent.getRelatedClass(), frequent);
	}

	public static ReferenceDataService getInstance() {
		if (instance == null) {
			instance = new ReferenceDataService();
		}
		return instance;
	}

	/**
	 * If retrieveData returns null, drugs stays null and the next call retries the load; the other
	 * list getters behave the same way.
	 */
	public List<SimplifiedDrug> getDrugList() throws ServerSideException,
			AuthorizationException, NetworkException {
		if (drugs == null) {
			drugs = cacheServices.get(SimplifiedDrug.class).retrieveData(
					lastReferenceItemVersions);
		}
		return drugs;
	}

	public List<SimplifiedIcd10> getFrequentICD10List()
			throws ServerSideException, AuthorizationException, NetworkException {
		if (frequentDiagnosii == null) {
			frequentDiagnosii = cacheServices.get(FrequentIcd10Proxy.class)
					.retrieveData(lastReferenceItemVersions);
		}
		return frequentDiagnosii;
	}

	public List<SimplifiedProvince> getProvincesList()
			throws ServerSideException, AuthorizationException, NetworkException {
		if (provinces == null) {
			provinces = cacheServices.get(SimplifiedProvince.class)
					.retrieveData(lastReferenceItemVersions);
		}
		return provinces;
	}

	/**
	 * Maps each proxy's code to its item list, then adds a hard-coded "period" list with codes 3
	 * to 6 in the order day, week, month, year. Because it is put last, it replaces any server
	 * list also coded "period".
	 */
	public Map<String, List<SimplifiedMedulaListItem>> getMedulaLists()
			throws ServerSideException, AuthorizationException, NetworkException {
		if (medulaLists == null) {
			// The map is assigned before retrieval. If retrieveData throws, medulaLists stays a
			// non-null empty map, and later calls return it without retrying.
			medulaLists = new HashMap<String, List<SimplifiedMedulaListItem>>();
			List<SimplifiedMedulaListProxy> medulaProxies = cacheServices.get(
					SimplifiedMedulaListProxy.class).retrieveData(
					lastReferenceItemVersions);
			for (SimplifiedMedulaListProxy proxy : medulaProxies) {
				medulaLists.put(proxy.getCode(), proxy.getList());
			}
			List<SimplifiedMedulaListItem> periodList = new ArrayList<SimplifiedMedulaListItem>();
			SimplifiedMedulaListItem gunluk = new SimplifiedMedulaListItem();
			SimplifiedMedulaListItem aylik = new SimplifiedMedulaListItem();
			SimplifiedMedulaListItem haftalik = new SimplifiedMedulaListItem();
			SimplifiedMedulaListItem yillik = new SimplifiedMedulaListItem();
			gunluk.setCode("3");
			gunluk.setName("Günde");
			haftalik.setCode("4");
			haftalik.setName("Haftada");
			aylik.setCode("5");
			aylik.setName("Ayda");
			yillik.setCode("6");
			yillik.setName("Yılda");
			periodList.add(gunluk);
			periodList.add(haftalik);
			periodList.add(aylik);
			periodList.add(yillik);
			medulaLists.put("period", periodList);
		}

		return medulaLists;
	}

	/**
	 * Unlike the other getters, this bypasses the cache services and the version map entirely.
	 */
	public List<SimplifiedIcd10> getAllICD10List()
			throws ServerSideException, AuthorizationException, NetworkException {
		if (allDiagnosii == null) {
			allDiagnosii = GipsyIntegrationService.getInstance()
					.getAllIcd10List();
		}
		return allDiagnosii;
	}

	public Map<String, ReferenceItemVersionInfoDto> retrieveLastReferenceItemVersions()
			throws ServerSideException, AuthorizationException, NetworkException {
		return GipsyIntegrationService.getInstance()
				.getReferenceItemVersionInfos();
	}

	/**
	 * Fetches the current versions first, then makes each service whose isApplicableForActions
	 * accepts the given actions load its data. The results are not stored in the list fields, so
	 * the getters still call retrieveData on first use.
	 */
	public void prepareAllData(List<PerSignAction> list)
			throws ServerSideException, AuthorizationException, NetworkException {
		lastReferenceItemVersions = retrieveLastReferenceItemVersions();
		for (AbstractReferenceItemCacheService cacheService : cacheServices
				.values()) {
			if (cacheService.isApplicableForActions(list)) {
				cacheService.retrieveData(lastReferenceItemVersions);
			}
		}
	}

	/**
	 * Returns the live map itself, so any change a caller makes also alters the lookups the
	 * getters perform.
	 */
	public Map<Class<?>, AbstractReferenceItemCacheService> getCacheServices() {
		return cacheServices;
	}
}
