package de.rendavia.mticket.model.productlist;

import de.rendavia.mticket.model.BaseModel;

/**
 * A semester of a semester type, from the manifest. Begin and end are epoch milliseconds; the
 * server sends them as yyyy-MM-dd dates.
 */
public class BaseSemester extends BaseModel {

    /**
     * Stays -1 until an id is set, so that saving leaves the key to the database.
     */
    private int semester_id = -1;
    private int semester_type;
    private String name;
    private Long begin;
    private Long end;

    public int getId() {
        return semester_id;
    }

    public void setId(int id) {
        this.semester_id = id;
    }

    public int getSemesterType() {
        return semester_type;
    }

    public void setSemesterType(int semesterType) {
        this.semester_type = semesterType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getBegin() {
        return begin != null ? begin : 0L;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end != null ? end : 0L;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
