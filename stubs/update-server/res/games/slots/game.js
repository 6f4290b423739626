// Sub-game "slots" of the stand-in update server.
function slotsVersion(){ return 1; }
