// Lobby script of the stand-in update server's game, version 2.
function lobbyVersion(){ return 2; }
