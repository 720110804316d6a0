-- The server database that com.gardemex.utils.TestParser imports past questions into.
-- Columns in the order of TestParser's INSERT.
CREATE DATABASE IF NOT EXISTS jambDb;
USE jambDb;
CREATE TABLE IF NOT EXISTS question (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    version BIGINT NOT NULL,
    answer VARCHAR(255),
    examId BIGINT,
    imagePath VARCHAR(255),
    optionA TEXT,
    optionB TEXT,
    optionC TEXT,
    optionD TEXT,
    question TEXT,
    comprehension TEXT,
    optionE TEXT,
    instruction TEXT,
    aimagePath VARCHAR(255),
    ahasImage BOOLEAN,
    bimagePath VARCHAR(255),
    bhasImage BOOLEAN,
    cimagePath VARCHAR(255),
    chasImage BOOLEAN,
    dimagePath VARCHAR(255),
    dhasImage BOOLEAN,
    eimagePath VARCHAR(255),
    explanationText TEXT
);
