package com.rensara.smartsystem;

/**
 * Interface for badge update notifications.
 */
public interface BadgeListener {
    
    /**
     * Called when badge count is updated.
     * 
     * @param isVisible Whether the badge should be visible
     * @param count Current count to display
     */
    void onBadgeUpdated(boolean isVisible, int count);
}
