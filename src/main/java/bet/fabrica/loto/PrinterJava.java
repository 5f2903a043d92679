/*
 * Turns lottery and traditional tickets, cashier and sales reports, draw results, rules, prize
 * receipts and images into print jobs for a 48 mm Bluetooth thermal printer driven through the
 * EscPosPrinter library. Each print method looks up the connection by address and builds one
 * string in the library's markup, where [L] and [C] align a line and font, b and img tags style
 * it. It then prints that string, disconnects and returns true, or logs and returns false on any
 * exception. Static helpers format money, dates and base64 logos and wrap text to the 32-character
 * line. Image printing needs initializePrinter, connectToPrinter and printBitmap called in that
 * order, sharing the connection and printer fields.
 */
package bet.fabrica.loto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import androidx.compose.ui.graphics.AndroidImageBitmap_androidKt;
import androidx.compose.ui.graphics.ImageBitmap;

import com.dantsu.escposprinter.EscPosCharsetEncoding;
import com.dantsu.escposprinter.EscPosPrinter;
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;
import com.dantsu.escposprinter.textparser.PrinterTextParserImg;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PrinterJava {

    /**
     * The printer that initializePrinter chose and connectToPrinter connected, for printBitmap.
     */
    private BluetoothConnection connection;
    /**
     * Set only by connectToPrinter, and cleared by initializePrinter and by printBitmap after each
     * print, so a non-null value means a printer ready for one image. The print methods build
     * their own local EscPosPrinter and never touch this field.
     */
    private EscPosPrinter printer;

    /**
     * Formats an amount as Brazilian real when it is a plain decimal with at most two fraction
     * digits, accepting a comma or a dot as separator; anything else comes back unchanged. For
     * example "12,5" becomes "12.5", parses to 12.5 and prints as "R$ 12,50", while "1.234,56"
     * becomes "1.234.56", fails the pattern and is returned as "1.234,56".
     */
    public static String formatMoney(String value) {
        Log.d("AMOUNT", value);
        try {
            // Garante que use ponto como separador decimal para parsing
            String normalizedValue = value.replace(",", ".");

            // Aplicar formatação apenas se for um número com até duas casas decimais
            if (!normalizedValue.matches("-?\\d+(\\.\\d{1,2})?")) {
                // Input that is not a plain number with at most two decimals, such as a value with
                // thousand separators, is returned as received.
                return value;
            }

            // Converter para Double
            double numericValue = Double.parseDouble(normalizedValue);

            // Formatar para Real Brasileiro (R$)
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

            // Whole numbers gain two decimals in the pt-BR format, so "3" prints as "R$ 3,00".
            return currencyFormat.format(numericValue);
        } catch (Exception e) {
            // Se houver erro, apenas retorna o valor original
            return value;
        }
    }

    /**
     * Decodes a base64 image, such as the configured logo, into a Bitmap, or returns null when the
     * text is not valid base64 or the bytes are not an image BitmapFactory can read. An empty
     * string decodes to zero bytes and so also ends in null, which is why callers test the result
     * as well as the text.
     */
    public static Bitmap base64toBitmap(String base64String) {
        try {
            // Decodifica a string base64 para um array de bytes
            byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
            // Converte os bytes decodificados para um Bitmap
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        } catch (IllegalArgumentException e) {
            // Trata erro de string base64 inválida
            e.printStackTrace();
            // Only the base64 step throws here; an image that fails to decode makes BitmapFactory
            // return null instead of throwing.
            return null;
        }
    }

    /**
     * Rewrites a timestamp in the pattern yyyy-MM-dd HH:mm:ss as dd/MM/yy HH:mm, keeping two year
     * digits and dropping the seconds; text that does not parse gives the literal "Data inválida".
     * Both formatters are built on each call, so the method keeps no shared state between calls.
     */
    public static String formatDateTimeMin(String dateStr) {
        // Formatter para a data original
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        // Formatter para a data formatada
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yy HH:mm", Locale.getDefault());

        // parse reads from the start of the string and stops once the pattern is matched, so text
        // after the seconds is ignored rather than rejected; lenient parsing also rolls
        // out-of-range fields, such as a minute of 75, into the next hour.
        try {
            // Converter a string para um objeto Date
            Date date = inputFormat.parse(dateStr);
            // Formatar a data e a hora no padrão desejado
            return date != null ? outputFormat.format(date) : "Data inválida";
        } catch (ParseException e) {
            e.printStackTrace();
            return "Data inválida";
        }
    }

    /**
     * Same conversion for a bare date, yyyy-MM-dd to dd/MM/yy, with the same fallback text on a
     * parse failure.
     */
    public static String formatDate(String dateStr) {
        // Formatter para a data original
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // Formatter para a data formatada
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());

        // As above, text after the day is ignored, so a full timestamp also parses here and keeps
        // only its date part.
        try {
            // Converter a string para um objeto Date
            Date date = inputFormat.parse(dateStr);
            // Formatar a data no padrão desejado
            return date != null ? outputFormat.format(date) : "Data inválida";
        } catch (ParseException e) {
            e.printStackTrace();
            return "Data inválida";
        }
    }

    // Função para quebrar o texto em várias linhas
    public static List<String> wrapText(String text, int maxLineLength) {
        // Greedy wrap: words join the current line until the next one would pass maxLineLength,
        // counting one joining space, and then the line is stored trimmed and a new one begins.
        List<String> lines = new ArrayList<>();
        // Splitting on a single space keeps runs of spaces as empty words, and each empty word
        // still adds one space when appended, so "01  02" splits into "01", "", "02" and rebuilds
        // as "01  02"; only spaces at the ends of a line are lost to trim. Newlines are not split
        // points and count as part of a word.
        String[] words = text.split(" "); // Dividir por palavras
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Se a palavra não cabe na linha atual, adiciona a linha à lista e começa uma nova
            if (currentLine.length() + word.length() + 1 > maxLineLength) {
                // With maxLineLength 32, a line of 26 characters still takes a 5-character word
                // (26 + 5 + 1 = 32, not over) and reaches exactly 32, while a 6-character word
                // gives 33 and starts a new line. Words are never split, so a word longer than the
                // limit lands on a line of its own that exceeds it.
                lines.add(currentLine.toString().trim());
                currentLine = new StringBuilder();
            }
            // The space goes only between words, so a line never starts with a joining space.
            if (currentLine.length() > 0) {
                currentLine.append(" ");
            }
            currentLine.append(word);
        }

        // Adiciona a última parte da linha
        if (currentLine.length() > 0) {
            // The last partial line is kept only if it has content, so an empty or all-space text
            // yields an empty list.
            lines.add(currentLine.toString().trim());
        }

        return lines;
    }

    /**
     * Left-pads input so it sits centred in a field of the given width, adding half the spare
     * columns and nothing on the right; input as wide as the field or wider is returned as is. For
     * "ABC" and 32, 29 columns are spare and 14 spaces go in front.
     */
    private String center(String input, int left) {
        int size = left - input.length();
        if (size <= 0) {
            return input;
        }
        int half = size / 2;
        StringBuilder linha = new StringBuilder();
        for (int i = 0; i < half; i++) {
            linha.append(" ");
        }
        linha.append(input);
        return linha.toString();
    }

    /**
     * Prints a lottery ticket: optional logo, a header with coupon, issue time, seller and client,
     * the lottery name, one block per bet with its draw data, numbers and amount, then the total
     * and the configured lottery footer. Any exception along the way, such as a missing field or a
     * failed connection, is logged and turned into a false return.
     */
    public boolean printLotoTicket(String macAddress, LotoTicket lotoTicket, AppSettings settings) {
        try {
            // Conectar à impressora Bluetooth
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            // 48 mm of paper at 203 dpi with 32 characters per line; the wrapText calls below use
            // the same 32, so the two must change together.
            int printerWidthMM = 48;
            int printerNbrCharactersPerLine = 32;

            // Text is encoded as windows-1252 with the charset selector 16 passed to the printer.
            // The printer is built before the text because bitmapToHexadecimalString takes it to
            // convert the logo. This local variable shadows the field of the same name.
            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, printerWidthMM, printerNbrCharactersPerLine, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptBuilder = new StringBuilder();

            String logo = settings.getLogo_printer_content();
            // The logo is decoded before the emptiness check; an empty setting decodes to null
            // anyway.
            Bitmap loadedBitmap = PrinterJava.base64toBitmap(logo);

            // Both branches emit the leading blank line, and only the centred image depends on the
            // setting being non-empty and decodable. The header that follows opens the tall bold
            // font in one append and closes it inside the formatted BILHETE text, so the two
            // appends form one printed line; tall text doubles height only, so 32 characters still
            // fit.
            if (!settings.getLogo_printer_content().isEmpty() && loadedBitmap != null) {
                receiptBuilder
                    .append("[L]\n")
                    .append("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, loadedBitmap) + "</img>\n");
            } else {
                receiptBuilder.append("[L]\n");
            }

            // Header
            receiptBuilder
                .append("[L]<font size='tall'><b>")
                .append(String.format("BILHETE: %s</b></font>\n", lotoTicket.getCoupon()))
                .append(String.format("[L]<font size='tall'>EMITIDO: %s</font>\n", formatDateTimeMin(lotoTicket.getCreated_at())))
                .append(String.format("[L]<font size='tall'>PONTO..: %s</font>\n", lotoTicket.getSeller_name()))
                .append(String.format("[L]<font size='tall'>CLIENTE: %s</font>\n", lotoTicket.getClient_name()))
                .append("[L]================================\n")
                .append(String.format("[L]<font size='tall'>%s</font>\n", lotoTicket.getLottery()))
            ;

            // Seção de apostas
            for (LotoTicketHunch hunch : lotoTicket.getHunches()) {
                // Bets with loto_id "2p500" print only the draw time; every other loto also prints
                // its contest number above it.
                if (hunch.getLoto_id().equals("2p500")) {
                    receiptBuilder
                        .append("[L]--------------------------------\n")
                        .append(String.format("[L]<font size='tall'>EXTRACAO: %s</font>\n", formatDateTimeMin(hunch.getContest_datetime())));
                } else {
                    receiptBuilder
                        .append("[L]--------------------------------\n")
                        .append("[L]<font size='tall'>CONCURSO: " + hunch.getContest() + "</font>\n")
                        .append(String.format("[L]<font size='tall'>EXTRACAO: %s</font>\n", formatDateTimeMin(hunch.getContest_datetime())));
                }

                // For use_black_red bets, selection 0 prints as PRETA and selection 1 as VERMELHA;
                // a list with fewer than two entries throws, and the outer catch turns that into a
                // false return.
                if (hunch.getUse_black_red()) {
                    String dozen_black = hunch.getSelections().get(0);
                    String dozen_red = hunch.getSelections().get(1);
                    String bet_amount = PrinterJava.formatMoney(hunch.getBet_amount());

                    receiptBuilder
                        .append("[L]<font size='tall'><b>")
                        .append(String.format("PRETA...: %s</b></font>\n", dozen_black))
                        .append(String.format("[L]<font size='tall'><b>VERMELHA: %s</b></font>\n", dozen_red))
                        .append(String.format("[L]<font size='tall'>VALOR: %s</font>\n", bet_amount))
                    ;
                } else {
                    // Other bets join all selections with two spaces and wrap them at 32
                    // characters, so the selections 01, 02 and 03 print as "01  02  03" in tall
                    // bold, with wrapText keeping the double spacing.
                    String hunches = String.join("  ", hunch.getSelections());

                    for (String h : wrapText(hunches, 32)) {
                        receiptBuilder.append("[L]<font size='tall'><b>" + h + "</b></font>\n");
                    }

                    String bet_amount = PrinterJava.formatMoney(hunch.getBet_amount());
                    receiptBuilder.append(String.format("[L]<font size='tall'>VALOR: %s</font>\n", bet_amount));
                }
            }

            // Total
            receiptBuilder
                .append("[L]--------------------------------\n")
                .append(String.format("[L]<font size='tall'>TOTAL: %s</font>\n", PrinterJava.formatMoney(lotoTicket.getBet_amount())));

            // Footer
            if (!settings.getLoto_footer().isEmpty()) {
                // The footer, a blank line and then the configured text wrapped to 32 characters,
                // is added only when the lottery footer setting is non-empty.
                receiptBuilder.append("[L]\n");

                for (String f : wrapText(settings.getLoto_footer(), 32)) {
                    receiptBuilder.append("[L]" + f + "\n");
                }
            }

            // Printar o recibo
            printer.printFormattedText(receiptBuilder.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            // Reached only when printing and disconnecting both completed.
            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            // Library errors for connection, markup parsing, text encoding and barcodes are logged
            // apart from any other exception, but both paths return false, so callers see only
            // success or failure.
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints a traditional-modality ticket with the same logo and header as printLotoTicket but a
     * fixed TRADICIONAL title. Each bet block gives the lottery, date and extraction, market and
     * numbers, and ends with a line in the form "awards a unit = total". An optional gift number,
     * the total and the traditional footer follow the bets.
     */
    public boolean printJbTicket(String macAddress, JbTicket jbTicket, AppSettings settings) {
        try {
            // Conectar à impressora Bluetooth
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            // Same paper geometry as printLotoTicket; the wrapText calls below rely on the 32.
            int printerWidthMM = 48;
            int printerNbrCharactersPerLine = 32;

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, printerWidthMM, printerNbrCharactersPerLine, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptBuilder = new StringBuilder();

            String logo = settings.getLogo_printer_content();
            Bitmap loadedBitmap = PrinterJava.base64toBitmap(logo);

            // Same logo rule as printLotoTicket: the image appears only when the setting is
            // non-empty and decodes.
            if (!settings.getLogo_printer_content().isEmpty() && loadedBitmap != null) {
                receiptBuilder
                    .append("[L]\n")
                    .append("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, loadedBitmap) + "</img>\n");
            } else {
                receiptBuilder.append("[L]\n");
            }

            // Header
            receiptBuilder
                .append("[L]<font size='tall'><b>")
                .append(String.format("BILHETE: %s</b></font>\n", jbTicket.getCoupon()))
                .append(String.format("[L]<font size='tall'>EMITIDO: %s</font>\n", formatDateTimeMin(jbTicket.getCreated_at())))
                .append(String.format("[L]<font size='tall'>PONTO..: %s</font>\n", jbTicket.getSeller_name()))
                .append(String.format("[L]<font size='tall'>CLIENTE: %s</font>\n", jbTicket.getClient_name()))
                .append("[L]================================\n")
                .append("[L]<font size='tall'>TRADICIONAL</font>\n")
            ;

            // Seção de apostas
            for (JbTicketHunch hunch : jbTicket.getHunches()) {
                // Numbers are joined with three spaces here, against two on lottery tickets, and
                // wrapped before the block header is written.
                String hunches = String.join("   ", hunch.getHunches());
                List<String> wrappedLines = wrapText(hunches, 32);

                // Lottery and market are upper-cased for print, and the date passes through
                // formatDate, so a date that fails to parse prints as "Data inválida" followed by
                // the extraction.
                receiptBuilder
                    .append("[L]--------------------------------\n")
                    .append(String.format("[L]<font size='tall'>%s</font>\n", hunch.getLottery().toUpperCase()))
                    .append(String.format("[L]<font size='tall'>%s %s</font>\n", formatDate(hunch.getDate()), hunch.getExtraction()))
                    .append(String.format("[L]<font size='tall'><b>%s</b></font>\n", hunch.getMarket().toUpperCase()));

                for (String line : wrappedLines) {
                    receiptBuilder.append(String.format("[L]<font size='tall'><b>%s</b></font>\n", line));
                }

                // With awards A, unit amount "2" and bet amount "10", this line reads "A a R$ 2,00
                // = R$ 10,00".
                receiptBuilder
                    .append(String.format("[L]<font size='tall'>%s a %s = %s</font>\n", hunch.getAwards(), PrinterJava.formatMoney(hunch.getUnit_amount()), PrinterJava.formatMoney(hunch.getBet_amount())));
            }

            // Milhar brinde
            if (jbTicket.getGift_number() != null && !jbTicket.getGift_number().isEmpty()) {
                // Printed only when the gift number is present and non-empty, after all bets and
                // before the total.
                receiptBuilder
                    .append("[L]--------------------------------\n")
                    .append("[L]<font size='tall'>MILHAR BRINDE 1/1</font>\n")
                    .append(String.format("[L]<font size='tall'><b>%s</b></font>\n", jbTicket.getGift_number()));
            }

            // Total
            receiptBuilder
                .append("[L]--------------------------------\n")
                .append(String.format("[L]<font size='tall'>TOTAL: %s</font>\n", PrinterJava.formatMoney(jbTicket.getBet_amount())));

            // Footer
            if (!settings.getTraditional_footer().isEmpty()) {
                // Uses the traditional footer setting instead of the lottery one, under the same
                // non-empty rule.
                receiptBuilder.append("[L]\n");

                for (String f : wrapText(settings.getTraditional_footer(), 32)) {
                    receiptBuilder.append("[L]" + f + "\n");
                }
            }

            // Printar o recibo
            printer.printFormattedText(receiptBuilder.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints a fixed four-line test slip, a blank line and a bold IMPRESSORA CONECTADA title
     * between two rules, to confirm the printer at this address answers; it needs no settings or
     * ticket data.
     */
    public boolean printReceipt(String macAddress) {
        try {
            // Conectar à impressora Bluetooth
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            int printerWidthMM = 48;
            int printerNbrCharactersPerLine = 32;

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, printerWidthMM, printerNbrCharactersPerLine, new EscPosCharsetEncoding("windows-1252", 16));

            List<String> lines = new ArrayList<>();
            lines.add("[L]\n");
            lines.add("[C]================================\n");
            lines.add("[L]<b>IMPRESSORA CONECTADA</b>\n");
            lines.add("[C]================================\n");

            StringBuilder receiptBuilder = new StringBuilder();
            for (String f : lines) {
                receiptBuilder.append(f);
            }

            // Printar o recibo
            printer.printFormattedText(receiptBuilder.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints the cashier summary for one modality: a type equal to "loto" selects the loto fields
     * and the title Loteria, while any other value selects the traditional fields and Tradicional.
     * Objects.equals lets a null type fall through to the traditional branch instead of throwing.
     */
    public boolean printCashier(String macAddress, Cashier cashier, String type, AppSettings settings) {
        try {
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);
            // The print time comes from the device clock, formatted with the default locale and
            // time zone as dd/MM/yy HH:mm.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            String strDate = sdf.format(new Date());

            // Criar um objeto EscPosPrinter usando o BluetoothConnection

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            receiptLine.append("[L]\n")
                .append("[C]================================\n")
                .append("[L]<font size='tall'><b>CAIXA: ")
                .append( Objects.equals(type, "loto") ? "Loteria" : "Tradicional" )
                .append("</b></font>\n")
                .append("[L]<font size='tall'>PONTO: ")
                .append( cashier.getUsername() )
                .append("</font>\n")
                .append("[L]<font size='tall'>")
                .append( strDate )
                .append("</font>\n")
                .append("[C]--------------------------------\n");

            // Each label is padded with dots to 11 characters and followed by seven spaces, so
            // every amount starts in column 19 and the values line up; new labels need the same 11
            // characters to keep that alignment.
            if( Objects.equals(type, "loto") ) {
                receiptLine
                    .append("[L]<font size='tall'>Entrada...:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_entries()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Em aberto.:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_opened_entries()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Saida.....:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_outputs()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Comissao..:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_commission()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Lancamento:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_releases()) )
                    .append("</font>\n")
                    .append("[L]\n")
                    .append("[L]<font size='tall'>Total.....:       ")
                    .append( PrinterJava.formatMoney(cashier.getLoto_total()) )
                    .append("</font>\n")
                    .append("\n")
                ;
            } else {
                // Same layout, fed from the traditional getters.
                receiptLine
                    .append("[L]<font size='tall'>Entrada...:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_entries()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Em aberto.:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_opened_entries()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Saida.....:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_outputs()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Comissao..:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_commission()) )
                    .append("</font>\n")
                    .append("[L]<font size='tall'>Lancamento:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_releases()) )
                    .append("</font>\n")
                    .append("[L]\n")
                    .append("[L]<font size='tall'>Total.....:       ")
                    .append( PrinterJava.formatMoney(cashier.getTraditional_total()) )
                    .append("</font>\n")
                    .append("\n")
                ;
            }

            // The text ends with an empty line after the total.
            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints a cashier summary over a period. The title comes from the report's option and the
     * range from its from and to display strings. It uses the same aligned label layout as
     * printCashier, without the open-entries line.
     */
    public boolean printCashierPeriod(String macAddress, CashierReportResponse cashier, AppSettings settings) {
        try {
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            // Criar um objeto EscPosPrinter usando o BluetoothConnection
            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            // Values are appended without null checks, and StringBuilder writes a null String as
            // the text "null".
            receiptLine.append("[L]\n")
                .append("[C]================================\n")
                .append("[L]<font size='tall'><b>CAIXA: ")
                .append( cashier.getOption() )
                .append("</b></font>\n")
                .append("[L]<font size='tall'>PONTO: ")
                .append( cashier.getUsername() )
                .append("</font>\n")
                .append("[L]<font size='tall'>DE: ")
                .append( cashier.getFrom_display() )
                .append("</font>\n")
                .append("[L]<font size='tall'>ATE: ")
                .append( cashier.getTo_display() )
                .append("</font>\n")
                .append("[C]--------------------------------\n")
                .append("[L]<font size='tall'>Entrada...:       ")
                .append( PrinterJava.formatMoney(cashier.getEntries()) )
                .append("</font>\n")
                .append("[L]<font size='tall'>Saida.....:       ")
                .append( PrinterJava.formatMoney(cashier.getOutputs()) )
                .append("</font>\n")
                .append("[L]<font size='tall'>Comissao..:       ")
                .append( PrinterJava.formatMoney(cashier.getComission()) )
                .append("</font>\n")
                .append("[L]<font size='tall'>Lancamento:       ")
                .append( PrinterJava.formatMoney(cashier.getRelease()) )
                .append("</font>\n")
                .append("[L]\n")
                .append("[L]<font size='tall'>Total.....:       ")
                .append( PrinterJava.formatMoney(cashier.getTotal()) )
                .append("</font>\n")
                .append("\n")
            ;

            // Printar o texto formatado
            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints a draw result: the label in tall bold, then the subtitle if it is longer than two
     * characters. For the "traditional" modality only, it adds one line per item, where position
     * P, result R and detail D print as "P R - D".
     */
    public boolean printResult(String macAddress, ResultItem result, AppSettings settings) {
        try {
            // Conectar à impressora Bluetooth
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            receiptLine.append("[L]\n")
                .append("[C]================================\n")
                .append("[L]<font size='tall'><b>")
                .append( result.getLabel() )
                .append("</b></font>\n")
            ;

            // Subtitles of two characters or fewer are dropped together with the blank line after
            // them; a null subtitle throws and the method returns false.
            if( result.getSubtitle().length() > 2 ) {
                receiptLine.append("[L]<font size='tall'>")
                    .append( result.getSubtitle() )
                    .append("</font>\n")
                    .append("[L]\n")
                ;
            }

            // Any other modality prints only the header lines; equals is called on the modality
            // itself, so a null one also ends in false.
            if( result.getModality().equals("traditional") ) {
                for( ResultItemDetail line : result.getItems() ) {
                    receiptLine.append("[L]<font size='tall'>")
                        .append( line.getPosition() )
                        .append(" ")
                        .append( line.getResult() )
                        .append(" - ")
                        .append( line.getDetail() )
                        .append("</font>\n")
                    ;
                }
            }

            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints the rules text under the logo and the current device time, wrapped to 32 characters
     * on spaces only. Newlines inside the rules are not break points for wrapText, so they stay
     * inside words and count toward the width.
     */
    public boolean printRegulation(String macAddress, String rules, AppSettings settings) {
        try {
            // Conectar à impressora Bluetooth
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");
            String strDate = sdf.format(new Date());

            // Criar um objeto EscPosPrinter usando o BluetoothConnection
            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            // Adicionar o logotipo ao texto para impressão
            String logo = settings.getLogo_printer_content();
            Bitmap loadedBitmap = PrinterJava.base64toBitmap(logo);

            // Same logo rule as the ticket methods.
            if (!settings.getLogo_printer_content().isEmpty() && loadedBitmap != null) {
                receiptLine
                    .append("[L]\n")
                    .append("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, loadedBitmap) + "</img>\n");
            } else {
                receiptLine.append("[L]\n");
            }

            receiptLine
                .append("[L]<font size='tall'><b>")
                .append( strDate )
                .append("</b></font>\n")
                .append("[L]\n");

            for (String f : wrapText(rules, 32)) {
                receiptLine.append("[L]" + f + "\n");
            }

            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true; // Retornar true se a impressão foi bem-sucedida
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints the receipt of a paid prize, with the same lines as the detail screen.
     */
    public boolean printPrizeRedeem(String macAddress, PrizeRedeem redeem, AppSettings settings, String printedAt) {
        // Besides the shared printer setup, this receipt passes seller, client, extraction and
        // market text through PrintFormat.sanitize. Amounts go through FormattersKt.formatCurrency
        // with a literal "R$ " prefix, not through formatMoney as on the tickets.
        try {
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            String logo = settings.getLogo_printer_content();
            Bitmap loadedBitmap = PrinterJava.base64toBitmap(logo);

            if (!settings.getLogo_printer_content().isEmpty() && loadedBitmap != null) {
                receiptLine
                    .append("[L]\n")
                    .append("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, loadedBitmap) + "</img>\n");
            } else {
                receiptLine.append("[L]\n");
            }

            // Redemption date and time are printed as the redeem object supplies them, and
            // printedAt comes from the caller, so this method reads no clock.
            receiptLine
                .append("[C]<b>COMPROVANTE DE PAGAMENTO</b>\n")
                .append(String.format("[L]<font size='tall'><b>BILHETE: %s</b></font>\n", redeem.getCoupon()))
                .append(String.format("[L]<font size='tall'>PONTO..: %s</font>\n", PrintFormat.sanitize(redeem.getSeller_name())))
                .append(String.format("[L]<font size='tall'>CLIENTE: %s</font>\n", PrintFormat.sanitize(redeem.getClient_name())))
                .append(String.format("[L]DATA REALIZACAO: %s\n", redeem.getCreated_date()))
                .append(String.format("[L]HORA REALIZACAO: %s\n", redeem.getCreated_time()));

            // The label set depends only on the modality, so it is looked up once before the loop.
            // Each label is passed with the set's shared size, and its value is appended right
            // after it with no separator added here.
            PrizeRedeemLabels labels = PrizeRedeemKt.prizeRedeemLabels(redeem.getModality());
            for (PrizeRedeemLine line : redeem.getLines()) {
                receiptLine
                    .append("[L]--------------------------------\n")
                    .append(String.format("[L]%s%s\n", PrizeRedeemKt.prizeRedeemLabel(labels.getExtraction(), labels.getSize()), PrintFormat.sanitize(line.getExtraction())))
                    .append(String.format("[L]%s%s\n", PrizeRedeemKt.prizeRedeemLabel(labels.getMarket(), labels.getSize()), PrintFormat.sanitize(line.getMarket())))
                    .append(String.format("[L]<b>%s%s</b>\n", PrizeRedeemKt.prizeRedeemLabel(labels.getPick(), labels.getSize()), line.getPick()))
                    .append(String.format("[L]%sR$ %s\n", PrizeRedeemKt.prizeRedeemLabel(labels.getAmount(), labels.getSize()), FormattersKt.formatCurrency(line.getAmount())));
            }

            receiptLine
                .append("[L]--------------------------------\n")
                .append(String.format("[L]<font size='tall'><b>TOTAL: R$ %s</b></font>\n", FormattersKt.formatCurrency(redeem.getTotal())))
                .append(String.format("[L]IMPRESSAO: %s\n", printedAt));

            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true;
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Prints a sales report: each row's label, then its entries, commission and outputs in three
     * columns, and the total.
     */
    public boolean printSalesReport(String macAddress, SalesReportResponse report) {
        // Option and the from and to texts become empty strings when null, and the rows, total and
        // generation line are each skipped when absent, so a partial report still prints.
        try {
            BluetoothConnection printerConnection = getBluetoothConnectionPrint(macAddress);

            EscPosPrinter printer = new EscPosPrinter(printerConnection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));

            StringBuilder receiptLine = new StringBuilder();

            receiptLine.append("[L]\n")
                .append("[C]================================\n")
                .append("[L]<font size='tall'><b>VENDAS: ")
                .append( PrintFormat.sanitize(report.getOption() == null ? "" : report.getOption().toUpperCase()) )
                .append("</b></font>\n")
                .append("[L]PONTO: ")
                .append( PrintFormat.sanitize(report.getUsername()) )
                .append("\n")
                .append("[L]DE: ")
                .append( report.getFrom_display() == null ? "" : report.getFrom_display() )
                .append("\n")
                .append("[L]ATE: ")
                .append( report.getTo_display() == null ? "" : report.getTo_display() )
                .append("\n")
                .append("[C]--------------------------------\n")
                .append("[L]")
                .append( PrintFormat.salesColumns("ENTRADAS", "COMISSAO", "SAIDAS") )
                .append("\n");

            // Each row prints its label in bold on one line and its three amounts on the next,
            // laid out by salesAmountColumns under the ENTRADAS, COMISSAO, SAIDAS heading built by
            // salesColumns.
            if (report.getData() != null) {
                for (SalesReportLine row : report.getData()) {
                    receiptLine.append("[L]<b>")
                        .append( PrintFormat.sanitize(row.getLabel()) )
                        .append("</b>\n")
                        .append("[L]")
                        .append( PrintFormat.salesAmountColumns(row.getEntries(), row.getComission(), row.getOutputs()) )
                        .append("\n");
                }
            }

            // The total object gives commission through getCommission_amount, while rows use
            // getComission; both fill the middle column.
            if (report.getTotal() != null) {
                receiptLine.append("[C]--------------------------------\n")
                    .append("[L]<b>TOTAL</b>\n")
                    .append("[L]")
                    .append( PrintFormat.salesAmountColumns(report.getTotal().getEntries(), report.getTotal().getCommission_amount(), report.getTotal().getOutputs()) )
                    .append("\n");
            }

            if (report.getHuman_generated_at() != null) {
                receiptLine.append("[L]Gerado em ")
                    .append( report.getHuman_generated_at() )
                    .append("\n");
            }

            printer.printFormattedText(receiptLine.toString());

            // Desconectar a impressora
            printer.disconnectPrinter();

            return true;
        } catch (EscPosConnectionException | EscPosParserException | EscPosEncodingException | EscPosBarcodeException e) {
            Log.e("PrinterJava", "Deu ruim, lib", e);
            return false;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing receipt", e);
            return false;
        }
    }

    /**
     * Chooses the paired printer at this address for connectToPrinter and printBitmap.
     */
    public void initializePrinter(String macAddress) {
        // Clearing printer means printBitmap refuses to print until connectToPrinter succeeds for
        // the newly chosen connection.
        connection = getBluetoothConnectionPrint(macAddress);
        printer = null;
    }

    /**
     * Connects the printer that initializePrinter chose; false when there is none or it does not
     * answer.
     */
    public boolean connectToPrinter() {
        try {
            // Any exception from construction is caught and logged, and printer keeps its previous
            // value, which is null right after initializePrinter.
            printer = new EscPosPrinter(connection, 203, 48, 32, new EscPosCharsetEncoding("windows-1252", 16));
            return true;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error connecting printer", e);
            return false;
        }
    }

    /**
     * Prints an image, such as a report drawn off screen, on the connected printer, then
     * disconnects it.
     */
    public boolean printBitmap(ImageBitmap image) {
        // Without a successful connectToPrinter there is no printer, so nothing is sent and
        // nothing needs disconnecting.
        if (printer == null) {
            return false;
        }
        try {
            // The Compose image becomes an Android Bitmap, then the hexadecimal image markup built
            // against this printer, and prints centred as a single line.
            Bitmap bitmap = AndroidImageBitmap_androidKt.asAndroidBitmap(image);
            printer.printFormattedText("[C]<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) + "</img>\n");
            return true;
        } catch (Exception e) {
            Log.e("PrinterJava", "Error printing image", e);
            return false;
        } finally {
            // The finally block disconnects and clears the printer after success and failure
            // alike, so each image needs its own connectToPrinter call; the connection field is
            // kept, so initializePrinter need not be repeated.
            printer.disconnectPrinter();
            printer = null;
        }
    }

    /**
     * Searches the connections listed by a fresh MyBluetoothPrintersConnections for one whose
     * device address equals macAddress exactly, case included. The loop does not stop at a match,
     * so the last match wins, and null is returned when none matches.
     */
    private static BluetoothConnection getBluetoothConnectionPrint(String macAddress) {
        MyBluetoothPrintersConnections printersConnections = new MyBluetoothPrintersConnections();
        BluetoothConnection printerConnection = null;

        for (BluetoothConnection btConnection : printersConnections.getList()) {
            if (btConnection.getDevice().getAddress().equals(macAddress)) {
                printerConnection = btConnection;
            }
        }

        return printerConnection;
    }
}
