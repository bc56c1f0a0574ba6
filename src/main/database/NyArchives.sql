-- The bundled database (assets/databases/NyArchives.sqlite, made by build/android.sh).
-- Columns stand in the order that the positional row parsers read them (SELECT * joins), with no
-- surrogate ids. A re-sync inserts the same ids again, so key columns replace the old row.
-- The Virtual* tables are FTS5 and are read and written only through FTS5Database (requery).
PRAGMA user_version = 1;

CREATE TABLE Album (albumId TEXT, contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, musicians TEXT,
    releaseDate TEXT, coverImageId TEXT, series TEXT, catalog TEXT, albumArtCredits TEXT, additionalCredits TEXT,
    recordedAt TEXT, producedBy TEXT, repriseLink TEXT, timelineDate TEXT, free INTEGER, hideFromTimeline INTEGER,
    hideFromCabinet INTEGER, outtakeTracksTitle TEXT, bootleg INTEGER);
CREATE TABLE Asset (assetId TEXT UNIQUE ON CONFLICT REPLACE, url TEXT, type TEXT, byteSize INTEGER, width INTEGER,
    height INTEGER);
CREATE TABLE Track (trackId TEXT, contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, releaseDate TEXT,
    session TEXT, producer TEXT, musicians TEXT, label TEXT, publishingInfo TEXT, pritatec TEXT, length TEXT,
    free INTEGER, outtake INTEGER, searchTags TEXT);
CREATE TABLE Lyrics (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, trackId TEXT, songTitle TEXT, lyrics TEXT);
CREATE TABLE Artist (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, name TEXT);
CREATE TABLE AlbumArtistReference (albumId TEXT, artistId TEXT);
CREATE TABLE AlbumTrackReference (albumId TEXT, trackId TEXT, trackOrder INTEGER);
CREATE TABLE AlbumOuttakeTrackReference (albumId TEXT, trackId TEXT, trackOrder INTEGER);
CREATE TABLE TrackArtistReference (artistId TEXT, trackId TEXT, UNIQUE (trackId, artistId) ON CONFLICT REPLACE);
CREATE TABLE Playlist (playlistId TEXT, contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, titleImageId TEXT,
    playlistOrder INTEGER, creator TEXT, albumArtId TEXT, description TEXT, playlistDate TEXT);
CREATE TABLE PlaylistTrackReference (playlistId TEXT, trackId TEXT);
CREATE TABLE News (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, articleId TEXT, page TEXT, "column" TEXT,
    headline TEXT, subtitle TEXT, callout TEXT, titlesFullWidth INTEGER, date TEXT, sticky INTEGER, byline TEXT,
    image1 TEXT, image2 TEXT, vimeoId TEXT, photoCaption TEXT, bodyHeadline TEXT, bodyText TEXT,
    showBodyText INTEGER, topTitleDivider INTEGER, titleDivider INTEGER, subtitleDivider INTEGER,
    calloutDivider INTEGER, headlineText TEXT, available INTEGER, contrarianPageId TEXT, excerpt TEXT);
CREATE TABLE ContrarianPage (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, columnTitles TEXT,
    linkString TEXT, "order" INTEGER, layout TEXT, dividerWidths TEXT, leftHeadline TEXT, centerHeadline TEXT,
    rightHeadline TEXT, fourthHeadline TEXT, fifthHeadline TEXT, pageHeader TEXT, styleName TEXT, darkMode INTEGER,
    backgroundImage TEXT);
CREATE TABLE Chart (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, type TEXT, list TEXT, updated TEXT);
CREATE TABLE TimelineObject (objectId TEXT UNIQUE ON CONFLICT REPLACE, timelineDate TEXT, timelineImage TEXT,
    type TEXT);
CREATE TABLE Entry (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, entryTable TEXT);
CREATE TABLE LastUpdate (syncToken TEXT, lastUpdate TEXT);
CREATE TABLE Page (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, pageId TEXT, content TEXT);
CREATE TABLE Plan (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, planType TEXT, benefits TEXT, banner TEXT,
    buyButtonText TEXT, planDescription TEXT, planHeaderImage TEXT, displayName TEXT);
CREATE TABLE PlanBenefit (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, benefitTitle TEXT, planBenefit TEXT,
    positionNumber INTEGER, customCheckImages TEXT);
CREATE TABLE PlanBenefitReference (planId TEXT, planBenefitId TEXT);
CREATE TABLE ExtraAudioVideo (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, videoAudioId TEXT, title TEXT,
    vimeoId TEXT, vimeoThumbnail TEXT, dateText TEXT, videoAudioNotes TEXT);
CREATE TABLE Video (vimeoId TEXT UNIQUE ON CONFLICT REPLACE, playbackURL TEXT);
CREATE TABLE Book (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, bookId TEXT, title TEXT, author TEXT,
    releaseDate TEXT, displayDate TEXT, description TEXT, imageId TEXT, buyLink TEXT);
CREATE TABLE BoxSet (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, boxSetId TEXT, title TEXT, releaseDate TEXT,
    imageId TEXT);
CREATE TABLE BoxSetAlbumReference (boxSetId TEXT, albumId TEXT);
CREATE TABLE Film (filmId TEXT, contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, movieArtworkId TEXT,
    directedBy TEXT, producedBy TEXT, cinematography TEXT, releaseDate TEXT, releaseString TEXT, info TEXT,
    credits TEXT, netflixLink TEXT, timelineDate TEXT);
CREATE TABLE LeftSideIcon (link TEXT, sortOrder INTEGER, iconID TEXT, iconSize TEXT);
CREATE TABLE PostIt (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, itemOrder INTEGER, url TEXT, content TEXT,
    display INTEGER, style TEXT);
CREATE TABLE MovieFilmCategory (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, name TEXT, title TEXT,
    categoryOrder INTEGER, simplifiedTitle TEXT, description TEXT);
CREATE TABLE MovieFilmSubCategory (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, position INTEGER);
CREATE TABLE MovieNightFilm (contentfulId TEXT UNIQUE ON CONFLICT REPLACE, title TEXT, director TEXT,
    duration TEXT, vimeoId TEXT, liveDate TEXT, dateText TEXT, filmId TEXT, isLive INTEGER,
    requiresSubscription INTEGER, message TEXT, prePoster TEXT, postPoster TEXT, isLiveStream INTEGER,
    liveStreamingExpireDate TEXT, liveStreamURL TEXT, description TEXT, categoryId TEXT, simplifiedTitle TEXT,
    movieNightFilmSubCategory TEXT);

-- Search: ids first (bm25 weight 0), then title, in the order of SearchViewModel's weight lists.
CREATE VIRTUAL TABLE VirtualAlbum USING fts5(albumId, contentfulId, title, musicians, series, catalog, recordedAt,
    producedBy, outtakeTracksTitle);
CREATE VIRTUAL TABLE VirtualTrack USING fts5(trackId, contentfulId, title, session, producer, musicians, label,
    publishingInfo, searchTags);
CREATE VIRTUAL TABLE VirtualNews USING fts5(contentfulId, articleId, headline, subtitle, callout, byline,
    photoCaption, bodyHeadline, bodyText, headlineText, excerpt);
CREATE VIRTUAL TABLE VirtualPlaylist USING fts5(playlistId, contentfulId, title, playlistOrder, creator);
CREATE VIRTUAL TABLE VirtualBook USING fts5(contentfulId, bookId, title, author, description);
CREATE VIRTUAL TABLE VirtualFilm USING fts5(contentfulId, filmId, title, directedBy, producedBy, cinematography,
    info, releaseString, credits);
