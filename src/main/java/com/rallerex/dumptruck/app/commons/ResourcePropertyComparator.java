package com.rallerex.dumptruck.app.commons;

import java.util.Comparator;

//this comparator is used basing on the assumption that ResourceProperty ids are
//numbers with natural order
public class ResourcePropertyComparator implements Comparator<ResourceProperty> {
    public ResourcePropertyComparator() {
    }

    @Override
    public int compare(ResourceProperty object1, ResourceProperty object2) {
        return object1.getId() - object2.getId();
    }
}
