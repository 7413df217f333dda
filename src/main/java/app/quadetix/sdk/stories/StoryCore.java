package app.quadetix.sdk.stories;

/**
 * The story engine behind StoryEngine: focus, planner, route, place hierarchy, player and place
 * preview. A handle from nativeCreate names one engine state.
 *
 * Story server format. Bodies are UTF-8 JSON; paths are appended to the server address. Any 2xx
 * answer may also carry the top-level "policy", "allowance" and "generation" objects that
 * StoryPolicy reads; the engine ignores them. Every non-2xx answer has the body
 * {"message": "Route 17 is unknown"} (serverError gives the message, else "HTTP <status>"):
 * 400 for a bad request body, 404 for an unknown route, 429 when busy (the app asks again later).
 *
 * Place object: one place with its story. A lookup answer and a route-stories page list them; the
 * app keeps a ready one as is (StoryToKeep.mJson, read back by StoryCache and restoreStory).
 *   {"place": "place/1042", "name": "Old Mill", "latitude": 55.7512, "longitude": 37.6184,
 *    "radius_m": 150, "status": "ready",
 *    "key": "3f5a...(64 lowercase hex digits)...c9", "title": "The Old Mill",
 *    "generated_at": "2026-12-16T05:40:00+00:00",
 *    "source": {"kind": "wikipedia", "links": [{"title": "Old Mill", "url": "https://..."}],
 *               "notes": ["Shortened from the article"]},
 *    "segments": [{"text": "The mill was built in 1820.", "audio": "/api/v1/stories/3f5a...c9/audio/0"},
 *                 {"text": "It ground grain for a century.", "audio": "/api/v1/stories/3f5a...c9/audio/1"}]}
 *   "place" is the place identity, "radius_m" the radius of the circle the place covers (a point
 *   lies in a place when it is within radius_m of its centre). "status" is one of
 *   queued | running (the story is being made; poll again), ready (title, generated_at, source,
 *   segments present), empty (nothing to tell), failed (with "error": "text"), not_queued (not
 *   made because the generation limit is reached). "key" is present for every status except
 *   empty; "source.kind" is none | wikipedia | map | web. "generated_at" is ISO-8601 with an
 *   offset; a new generation of a story has a new generated_at.
 *
 * POST /api/v1/stories/lookup: the places at a point, for the focus, the route position or a
 *   previewed place. "name" only for a chosen map feature.
 *   request  {"latitude": 55.7512, "longitude": 37.6184, "name": "Old Mill"}
 *   200      {"places": [place object, ...], "limit_reached": false}
 *   The places are the hierarchy at the point, innermost (smallest radius) first, e.g. the mill,
 *   then the district, then the city. With "name", the hierarchy starts at the innermost place of
 *   that name when there is one. A lookup queues the places whose story is not made yet
 *   (status queued), unless the limit is reached (status not_queued, "limit_reached": true).
 *
 * POST /api/v1/routes: registers the collected route, given as route points in route order.
 *   request  {"device_id": "d41d8cd9", "ahead": 20,
 *             "points": [[55.7512, 37.6184], [55.7520, 37.6190], ...]}
 *   201      {"route_id": 17, "points": 57}
 *   Route points lie about 100 m apart. "ahead": from each reported position, the server makes
 *   the stories of the places at the next 20 route points. route_id is a positive integer.
 *
 * POST /api/v1/routes/{id}/position: the user's route point on that route.
 *   request  {"point": 12, "latitude": 55.7580, "longitude": 37.6250, "speed_mps": 8.5}
 *   200      {}
 *
 * GET /api/v1/routes/{id}/stories?from=0&count=150: one page, the places of route points
 *   from .. from + count - 1.
 *   200      {"from": 0, "count": 150, "stories": [place object + "point": 3, ...],
 *             "limit_reached": false}
 *   A place is at a route point when the point lies in it; each place is listed once, at the
 *   first such point, in route order. Places of every status are listed.
 *
 * POST /api/v1/routes/{id}/prepare (no body): queues the stories of every place of the route.
 *   202      {"queued": 12, "limit_reached": false}
 *
 * DELETE /api/v1/routes/{id}: 204, no body.
 *
 * GET {segment audio}?format=mp3: 200 with the MP3 bytes (audio/mpeg).
 */
final class StoryCore
{
}
