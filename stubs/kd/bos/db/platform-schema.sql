-- Stand-in for the host platform: the platform metadata tables (form and entity designs) that the stand-in DB creates in its embedded H2 database.
CREATE TABLE IF NOT EXISTS T_META_FORMDESIGN (FId VARCHAR(64) PRIMARY KEY, FNumber VARCHAR(100), FEntityId VARCHAR(64));
CREATE TABLE IF NOT EXISTS T_META_ENTITYDESIGN (FId VARCHAR(64) PRIMARY KEY, FNumber VARCHAR(100));
