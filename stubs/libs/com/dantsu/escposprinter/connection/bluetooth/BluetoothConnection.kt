// Replacement for DantSu's ESC/POS printer library (served by no registry this build reaches):
// a printer reached over a Bluetooth RFCOMM (serial port) socket. What is written is kept until
// send() passes it on to the socket.
package com.dantsu.escposprinter.connection.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.dantsu.escposprinter.exceptions.EscPosConnectionException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID

class BluetoothConnection(val device: BluetoothDevice) {
    private var socket: BluetoothSocket? = null
    private val data = ByteArrayOutputStream()

    fun isConnected(): Boolean = socket?.isConnected == true

    @Throws(EscPosConnectionException::class)
    fun connect(): BluetoothConnection {
        if (isConnected()) return this
        try {
            // Always uses the serial-port UUID and never cancels discovery. The library prefers a
            // UUID the device reports and cancels discovery before connecting.
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT).also { it.connect() }
        } catch (e: IOException) {
            disconnect()
            throw EscPosConnectionException("Não foi possível conectar à impressora: ${e.message}")
        } catch (e: SecurityException) {
            disconnect()
            throw EscPosConnectionException("Sem permissão para a impressora: ${e.message}")
        }
        return this
    }

    fun write(bytes: ByteArray) = data.write(bytes)

    @Throws(EscPosConnectionException::class)
    fun send() {
        val out = socket?.takeIf { it.isConnected }?.outputStream
            ?: throw EscPosConnectionException("Impressora não conectada")
        try {
            out.write(data.toByteArray())
            // There is no pause after the flush. The library sleeps for a time that grows with the
            // number of bytes sent.
            out.flush()
            data.reset()
        } catch (e: IOException) {
            throw EscPosConnectionException("Falha ao enviar para a impressora: ${e.message}")
        }
    }

    fun disconnect() {
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
        data.reset()
    }

    companion object {
        val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }
}
