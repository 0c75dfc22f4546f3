/*
 * Holds one marker's position id, user, message and date-time text, all set in the constructor and
 * only read afterwards, since there are no setters.
 */
package com.dalratix.policetracker.modelo;

public class Marcador {

	private int idPosicion;
	private String usuario;
	private String mensaje;
	private String fechahora;

	public Marcador(int idPosicion, String usuario, String mensaje, String fechahora) {
		this.idPosicion = idPosicion;
		this.usuario = usuario;
		this.mensaje = mensaje;
		this.fechahora = fechahora;
	}

	public int getIdPosicion() {
		return idPosicion;
	}

	public String getUsuario() {
		return usuario;
	}

	public String getMensaje() {
		return mensaje;
	}

	public String getFechahora() {
		return fechahora;
	}
}
