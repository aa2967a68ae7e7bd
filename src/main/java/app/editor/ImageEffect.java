package app.editor;

import android.graphics.Bitmap;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Base class for slider tools. Subclasses preview through imageView and produce the final bitmap
 * in render.
 */
public abstract class ImageEffect {

    /**
     * Точка входа - изображение, которое показано на экране, перед обработкой
     */
    public Bitmap sourceBitmap;


    /**
     * Вид, в котором показан эффект
     */
    public AppCompatImageView imageView;

    /**
     * Both start at -1, and every setProgress in the subclasses resets them to -1.
     */
    public int cachedValue0 = -1;
    public int cachedValue1 = -1;

    /**
     * Конструктор абстрактного класса ImageEffect
     *
     * @param source - Оригинал изображения, который будет обрабатываться эффектом.
     * @param target - ImageView, в котором показывается результат обработки. Есть возможность
     *               применения иных эффектов для предпросмотра, например, ColorMatrix.
     */

    public ImageEffect(Bitmap source, AppCompatImageView target, EditorFragment editor) {
        // The source bitmap is stored without copying, so subclasses that write into it change the
        // shown image.
        sourceBitmap = source;
        imageView = target;
        cachedValue0 = -1;
        cachedValue1 = -1;
    }

    /**
     * Получить настройки эффекта в виде массива. Размерность массива и порядок элементов
     * зависит от задачи.
     *
     * @return массив с настройками
     */
    public abstract int[] getProgress();

    /**
     * Задать настройки эффекта
     *
     * @param item     - номер элемента
     * @param progress - значение элемента
     * @param fromUser - true - прогресс задал пользователь
     */
    public abstract void setProgress(int item, int progress, boolean fromUser);

    /**
     * Выполнить преобразование текущего изображения эффектом
     *
     * @return Bitmap с результатом обработки
     */
    public abstract Bitmap render();

    /**
     * Восстановить показ исходного изображения по возможности
     */
    public abstract void reset();

    /**
     * Вернуть значения ползунков (например яркости и контрасста) для установки в 0-эффект
     *
     * @return значения ползунков при 0-эффекте
     */
    public abstract int[] getDefaultProgress();

    /**
     * @return true, если эффект внесен хотя бы один.
     */
    public abstract boolean isModified();
}
