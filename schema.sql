-- Tables read and written by DBConnection. The template tables named in templates are made by
-- whatever fills them; each has a time_window_id column pointing at time_windows.id.
CREATE TABLE IF NOT EXISTS word_dictionary (
    word text PRIMARY KEY,
    score double precision NOT NULL
);

CREATE TABLE IF NOT EXISTS time_windows (
    id bigserial PRIMARY KEY,
    start_time bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS templates (
    table_name text PRIMARY KEY
);
