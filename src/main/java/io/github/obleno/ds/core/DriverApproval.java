package io.github.obleno.ds.core;

/** Запись одобрения драйвера: sha256, имя и репозиторий. */
public final class DriverApproval {
    /** Лимит количества записей. */
    public static final int MAX_DRIVERS = 64;
    /** Лимит длины имени. */
    public static final int MAX_NAME = 48;

    public final String sha256;
    public final String name;
    public final String repo;

    /**
     * Stores the values as passed, with no checks. It does not apply MAX_DRIVERS or MAX_NAME.
     */
    public DriverApproval(final String sha256, final String name, final String repo) {
        this.sha256 = sha256;
        this.name = name;
        this.repo = repo;
    }
}
