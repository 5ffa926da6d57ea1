package cn.com.elvodor.omronplus.vivo.model;

import java.util.List;

/**
 * One page of readings from the server.
 */
public class BpListIndex {
    private int totalPage;
    private List<BpSeverData> list;

    public int getTotalPage() {
        return totalPage;
    }

    public List<BpSeverData> getList() {
        return list;
    }
}
