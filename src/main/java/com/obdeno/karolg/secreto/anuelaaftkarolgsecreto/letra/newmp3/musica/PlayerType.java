package com.obdeno.karolg.secreto.anuelaaftkarolgsecreto.letra.newmp3.musica;

/**
 * How the screens play their tracks: streamed through AudioService.
 */
public enum PlayerType { STREAM }
