/*
 * Describes one change to a resource: a DELETE, CREATE or UPDATE type, the resource path, optional
 * resource data and a list of changed properties keyed by integer id. setProperty keeps one entry
 * per id by replacing it in place, while addProperty appends without checking, so duplicate ids
 * can only come from addProperty. getProperty and removeProperty act on the first entry with a
 * matching id. sort orders the list by ascending id through the shared comparator.
 */
package com.rallerex.dumptruck.app.commons;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DtResourceChange<T extends ResourceProperty> {
    public enum Type {
        DELETE, CREATE, UPDATE
    }

    /**
     * Shared by every instance; the comparator holds no state.
     */
    protected static final ResourcePropertyComparator NATURAL_COMPARATOR = new ResourcePropertyComparator();

    protected Type type;
    protected String resourcePath;
    protected Object resourceData;
    protected List<T> updatedProperties = new ArrayList<T>(1);//usually, one property is updated per change

    public DtResourceChange(Type type, String resPath) {
        this.type = type;
        this.resourcePath = resPath;
    }

    public DtResourceChange(Type type, String resPath, Object resData) {
        this(type, resPath);

        this.resourceData = resData;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourceData(Object resourceData) {
        this.resourceData = resourceData;
    }

    public Object getResourceData() {
        return resourceData;
    }

    public void addProperty(T property) {
        updatedProperties.add(property);
    }

    //replaces if exists or adds new
    public void setProperty(T property) {
        // Replacing at the same index keeps the list order. For example, with ids [2, 5, 7],
        // setting a new id 5 gives [2, new 5, 7], not [2, 7, new 5].
        T oldProp = getProperty(property.getId());
        //if list already has this property => replace it with new one
        if (oldProp != null) {
            int index = updatedProperties.indexOf(oldProp);
            updatedProperties.remove(index);//oldProp
            updatedProperties.add(index, property);
        }
        else {//if not found => add new
            updatedProperties.add(property);
        }
    }

    public T getProperty(int id) {
        for (T prop : updatedProperties) {
            if (prop.getId() == id) {
                return prop;
            }
        }
        return null;
    }

    public T removeProperty(int id) {
        // The method returns right after removal, so the for-each loop never advances over the
        // changed list, which would throw ConcurrentModificationException.
        for (T prop : updatedProperties) {
            if (prop.getId() == id) {
                updatedProperties.remove(prop);
                return prop;
            }
        }
        return null;
    }

    /**
     * The internal list itself is returned, so changes that callers make to it change this object.
     */
    public List<T> getProperties() {
        return updatedProperties;
    }

    public void sort() {
        sort(NATURAL_COMPARATOR);
    }

    public void sort(Comparator<ResourceProperty> comparator) {
        Collections.sort(updatedProperties, comparator);
    }
}
