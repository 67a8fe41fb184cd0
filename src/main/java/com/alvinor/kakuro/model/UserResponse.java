package com.alvinor.kakuro.model;

/**
 * Server reply carrying a user; a status of "-1" means the server does not know the user.
 */
public class UserResponse {
    private String status;
    private User user;

    public String getStatus() {
        return status;
    }

    public User getUser() {
        return user;
    }
}
