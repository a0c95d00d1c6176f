package dev.ralnetix.prefix;

/** A resolved Chaster identity: the Chaster username and its role. */
public record ChasterIdentity(String username, UserRole role) {}
