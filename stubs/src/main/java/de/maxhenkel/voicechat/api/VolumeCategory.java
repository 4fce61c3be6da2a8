// Stand-in for Simple Voice Chat's VolumeCategory and its Builder: just what the mod calls (see README).
package de.maxhenkel.voicechat.api;

/**
 * A class with package-visible fields, whereas Simple Voice Chat's VolumeCategory is an interface.
 */
public class VolumeCategory {
    final String id, name, nameTranslationKey, description;

    VolumeCategory(String id, String name, String nameTranslationKey, String description) {
        this.id = id;
        this.name = name;
        this.nameTranslationKey = nameTranslationKey;
        this.description = description;
    }

    public static class Builder {
        private String id, name, nameTranslationKey, description;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setNameTranslationKey(String key) {
            this.nameTranslationKey = key;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public VolumeCategory build() {
            if (id == null || name == null) throw new IllegalStateException("volume category needs an id and a name");
            return new VolumeCategory(id, name, nameTranslationKey, description);
        }
    }
}
