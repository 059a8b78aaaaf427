package com.norvabex.saqplayer;

/**
 * Implemented by the fragment on show; MainActivity's search box hands it each query.
 */
public interface Callback {
    void onSearch(String query);
}
