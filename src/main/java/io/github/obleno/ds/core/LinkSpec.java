package io.github.obleno.ds.core;

/** Элемент подписанного списка ссылок. */
public final class LinkSpec {

    /** Ссылка на изображение с подписанными размером, хешем и типом. */
    public static final class ImageRef {
        /**
         * Stored as passed. ImageVerifier compares size to the byte count exactly and sha256 to
         * lowercase hex, so both must be given in that form.
         */
        public ImageRef(final String path, final String sha256, final int size, final String type) {
            this.path = path;
            this.sha256 = sha256;
            this.size = size;
            this.type = type;
        }

        /** Путь. */
        public final String path;
        /** Контрольная сумма SHA-256. */
        public final String sha256;
        /** Размер. */
        public final int size;
        /** Тип. */
        public final String type;
    }

    public LinkSpec(final String id, final String name, final String url, final ImageRef image) {
        this.id = id;
        this.name = name;
        this.url = url;
        this.image = image;
    }

    public final String id;
    /** Название. */
    public final String name;
    /** Url. */
    public final String url;
    /** Изображение. */
    public final ImageRef image;

    /** Хост (извлекает политика). */
    public String host() {
        // Parses url on every call and returns an empty string, never null, when there is no host.
        return LinkPolicy.hostOf(url);
    }
}
