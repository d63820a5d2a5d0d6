package com.zallevia.jsql;

/**
 * Tag interface for marker values
 */
public interface Marker {

}
