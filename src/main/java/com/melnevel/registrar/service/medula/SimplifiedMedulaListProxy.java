package com.melnevel.registrar.service.medula;

import com.melnevel.gipsy.medula.dto.SimplifiedMedulaListItem;

import java.util.List;

/**
 * One Medula code list (e.g. "9.a") with its items, as the server sends it.
 */
public class SimplifiedMedulaListProxy {

    private String code;
    private List<SimplifiedMedulaListItem> list;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<SimplifiedMedulaListItem> getList() {
        return list;
    }

    public void setList(List<SimplifiedMedulaListItem> list) {
        this.list = list;
    }
}
