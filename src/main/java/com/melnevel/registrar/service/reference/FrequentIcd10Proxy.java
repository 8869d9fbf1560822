package com.melnevel.registrar.service.reference;

import com.melnevel.gipsy.medula.dto.SimplifiedIcd10;

/**
 * A diagnosis of the frequent list; its own type keys the frequent list's cache service.
 */
public class FrequentIcd10Proxy extends SimplifiedIcd10 {
}
